/*
 * Four suits, each with a display symbol and a red or black flag.
 */
package com.belsatra.stevesgames.core

enum class CardSuit(val symbol: String, val isRed: Boolean) {
    CLUBS("\u2663\ufe0e", false),
    DIAMONDS("\u2666\ufe0e", true),
    HEARTS("\u2665\ufe0e", true),
    SPADES("\u2660\ufe0e", false),
}
