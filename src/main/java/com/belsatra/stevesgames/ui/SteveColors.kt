/*
 * Shared named colours, given as RGB floats in 0..1 at full opacity, except panel, which is white
 * at 7.5% alpha.
 */
package com.belsatra.stevesgames.ui

import androidx.compose.ui.graphics.Color

object SteveColors {
    val cyan = Color(0.16f, 0.76f, 0.95f)
    val amber = Color(1f, 0.6f, 0.16f)
    val ivory = Color(0.96f, 0.95f, 0.91f)
    val panel = Color.White.copy(alpha = 0.075f)
    val gold = Color(1f, 0.8f, 0.4f)
    val mint = Color(0.55f, 0.91f, 0.77f)
    val coral = Color(1f, 0.55f, 0.49f)
    val ink = Color(0.04f, 0.13f, 0.14f)
}
