/*
 * Scores poker hands. evaluate rates every five-card subset of five to seven cards and keeps the
 * best PokerHandValue, while preflopStrength gives a rough 0-to-1 rating for a two-card starting
 * hand.
 */
package com.belsatra.stevesgames.core

object PokerEvaluator {
    fun evaluate(cards: List<PlayingCard>): PokerHandValue {
        require(cards.size in 5..7) { "Poker hands require five through seven cards" }
        // Seven cards give 21 subsets, and max() uses PokerHandValue's ordering of category first,
        // then kickers.
        return combinations(cards, 5).map(::evaluateFive).max()
    }

    fun preflopStrength(cards: List<PlayingCard>): Double {
        if (cards.size != 2) return 0.0
        val high = maxOf(cards[0].rank.value, cards[1].rank.value)
        val low = minOf(cards[0].rank.value, cards[1].rank.value)
        // The base is the rank sum over 28, so A-A starts at 1.0 and 7-2 offsuit gets 9/28 ≈ 0.32
        // with no bonus; K-Q suited reaches 1.12 and is capped to 1.0.
        var value = (high + low) / 28.0
        if (cards[0].rank.value == cards[1].rank.value) value += 0.34 + high / 55.0
        if (cards[0].suit == cards[1].suit) value += 0.08
        if (high - low <= 2) value += 0.07
        if (high >= 12) value += 0.08
        return minOf(1.0, value)
    }

    private fun evaluateFive(cards: List<PlayingCard>): PokerHandValue {
        val ranks = cards.map { it.rank.value }.sortedDescending()
        // Groups are sorted by count, then by rank, so groups[0] is the largest set; 9-9-9-4-4
        // gives (9,3) then (4,2).
        val groups = ranks.groupingBy { it }.eachCount().toList().sortedWith(compareByDescending<Pair<Int, Int>> { it.second }.thenByDescending { it.first })
        val flush = cards.map { it.suit }.toSet().size == 1
        val unique = ranks.toSet().sortedDescending()
        // Ace-low straight (A-2-3-4-5) counts with five as its high card
        val wheel = unique == listOf(14, 5, 4, 3, 2)
        // A straight needs five distinct ranks spanning exactly four, or the wheel.
        val straightHigh = if (unique.size == 5 && (unique[0] - unique[4] == 4 || wheel)) {
            if (wheel) 5 else unique[0]
        } else 0
        // Category numbers 0 to 8 index PokerHandValue's names, and kickers list ranks in tiebreak
        // order.
        return when {
            flush && straightHigh > 0 -> PokerHandValue(8, listOf(straightHigh))
            groups[0].second == 4 -> PokerHandValue(7, listOf(groups[0].first, groups[1].first))
            groups[0].second == 3 && groups[1].second == 2 -> PokerHandValue(6, listOf(groups[0].first, groups[1].first))
            flush -> PokerHandValue(5, ranks)
            straightHigh > 0 -> PokerHandValue(4, listOf(straightHigh))
            groups[0].second == 3 -> PokerHandValue(3, listOf(groups[0].first) + groups.drop(1).map { it.first }.sortedDescending())
            // Two pair lists the higher pair, then the lower pair, then the single remaining card.
            groups[0].second == 2 && groups[1].second == 2 -> PokerHandValue(2, listOf(groups[0].first, groups[1].first).sortedDescending() + groups.first { it.second == 1 }.first)
            groups[0].second == 2 -> PokerHandValue(1, listOf(groups[0].first) + groups.drop(1).map { it.first }.sortedDescending())
            else -> PokerHandValue(0, ranks)
        }
    }

    /**
     * Each index is taken as the first element before recursing on the suffix after it, so subsets
     * keep input order and none repeats.
     */
    private fun <T> combinations(values: List<T>, count: Int): List<List<T>> {
        if (count == 0) return listOf(emptyList())
        if (values.size < count) return emptyList()
        if (values.size == count) return listOf(values)
        return (0..values.size - count).flatMap { index ->
            combinations(values.subList(index + 1, values.size), count - 1).map { listOf(values[index]) + it }
        }
    }
}
