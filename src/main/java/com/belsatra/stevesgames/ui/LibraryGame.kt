/*
 * Read-only fields for one library entry, where isNew is false unless the entry passes true.
 */
package com.belsatra.stevesgames.ui

import androidx.compose.ui.graphics.Color

class LibraryGame(
    val id: String,
    val title: String,
    val subtitle: String,
    val symbol: String,
    val group: LibraryGroup,
    val tint: Color,
    val isNew: Boolean = false,
)
