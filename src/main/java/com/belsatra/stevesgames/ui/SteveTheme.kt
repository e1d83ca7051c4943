/*
 * Three background themes, each a top and bottom colour, with current() resolving the saved
 * choice.
 */
package com.belsatra.stevesgames.ui

import androidx.compose.ui.graphics.Color
import com.belsatra.stevesgames.core.SteveStore

enum class SteveTheme(val title: String, val top: Color, val bottom: Color) {
    Midnight("Midnight", Color(0.025f, 0.07f, 0.19f), Color(0.01f, 0.018f, 0.055f)),
    Cobalt("Cobalt", Color(0.035f, 0.12f, 0.32f), Color(0.01f, 0.035f, 0.11f)),
    Graphite("Graphite", Color(0.08f, 0.09f, 0.12f), Color(0.02f, 0.025f, 0.035f));

    companion object {
        /**
         * The stored value is compared exactly with the constant's name, not its title. A missing
         * or unknown value falls back to Midnight.
         */
        fun current() = entries.firstOrNull { it.name == SteveStore.getSetting("theme", "Midnight") } ?: Midnight
    }
}
