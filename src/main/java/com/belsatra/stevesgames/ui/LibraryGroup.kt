/*
 * Fixed set of three library groups, each with a heading, tagline and symbol. Declaration order
 * gives the ordinal order.
 */
package com.belsatra.stevesgames.ui

enum class LibraryGroup(val title: String, val subtitle: String, val symbol: String) {
    Puzzles("Puzzles", "Slow down. See the next move.", "\uD83E\uDDE9"),
    Cards("Card Tables", "Pull up a seat. Play your hand.", "\u2660"),
    Arcade("Arcade", "Quick reflexes. One more round.", "\uD83D\uDD79"),
}
