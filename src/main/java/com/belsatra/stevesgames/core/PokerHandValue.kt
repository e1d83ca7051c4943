package com.belsatra.stevesgames.core

/**
 * Orders hand values by category, then compares kickers position by position, padding the shorter
 * list with zeros; name maps categories 0 to 8 to hand labels and throws for any other value.
 */
class PokerHandValue(val category: Int, val kickers: List<Int>) : Comparable<PokerHandValue> {
    override fun compareTo(other: PokerHandValue): Int {
        if (category != other.category) return category.compareTo(other.category)
        val max = maxOf(kickers.size, other.kickers.size)
        for (index in 0 until max) {
            val left = kickers.getOrElse(index) { 0 }
            val right = other.kickers.getOrElse(index) { 0 }
            if (left != right) return left.compareTo(right)
        }
        return 0
    }

    val name: String get() = listOf("High Card", "One Pair", "Two Pair", "Three of a Kind", "Straight", "Flush", "Full House", "Four of a Kind", "Straight Flush")[category]
}
