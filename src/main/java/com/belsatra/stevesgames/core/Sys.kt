/*
 * Defines a fixed palette of named Compose colors from RGB float components in the 0 to 1 range,
 * with alpha left at its default of fully opaque.
 */
package com.belsatra.stevesgames.core

import androidx.compose.ui.graphics.Color

/** System colors. */
object Sys {
    val cyan = Color(0.20f, 0.68f, 0.90f)
    val pink = Color(1.00f, 0.18f, 0.33f)
    val purple = Color(0.69f, 0.32f, 0.87f)
    val red = Color(1.00f, 0.23f, 0.19f)
    val yellow = Color(1.00f, 0.80f, 0.00f)
    val orange = Color(1.00f, 0.58f, 0.00f)
    val mint = Color(0.00f, 0.78f, 0.75f)
    val gray = Color(0.56f, 0.56f, 0.58f)
    val green = Color(0.20f, 0.78f, 0.35f)
    val blue = Color(0.00f, 0.48f, 1.00f)
    val indigo = Color(0.35f, 0.34f, 0.84f)
}
