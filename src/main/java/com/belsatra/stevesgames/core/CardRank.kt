package com.belsatra.stevesgames.core

/**
 * Declared from lowest to highest, so entry order is rank order; value runs 2..14 with the ace
 * high. Cards are saved by value.
 */
enum class CardRank(val value: Int, val label: String) {
    TWO(2, "2"), THREE(3, "3"), FOUR(4, "4"), FIVE(5, "5"), SIX(6, "6"), SEVEN(7, "7"), EIGHT(8, "8"),
    NINE(9, "9"), TEN(10, "10"), JACK(11, "J"), QUEEN(12, "Q"), KING(13, "K"), ACE(14, "A");

    companion object {
        fun of(value: Int): CardRank = entries.first { it.value == value }
    }
}
