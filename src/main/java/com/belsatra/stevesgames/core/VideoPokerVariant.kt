/*
 * Chooses the scoring rules: JACKS scores Jacks or Better, and any other value scores Deuces Wild.
 */
package com.belsatra.stevesgames.core

enum class VideoPokerVariant(val title: String) {
    JACKS("Jacks or Better"),
    DEUCES("Deuces Wild")
}
