package com.belsatra.stevesgames.core

object VideoPokerEvaluator {
    // Full 9/6 Jacks or Better paytable
    val jacksPaytable = mapOf(
        "Royal Flush" to 800,
        "Straight Flush" to 50,
        "Four of a Kind" to 25,
        "Full House" to 9,
        "Flush" to 6,
        "Straight" to 4,
        "Three of a Kind" to 3,
        "Two Pair" to 2,
        "Jacks or Better" to 1
    )

    // Deuces Wild paytable
    val deucesPaytable = mapOf(
        "Natural Royal Flush" to 800,
        "Four Deuces" to 200,
        "Wild Royal Flush" to 25,
        "Five of a Kind" to 15,
        "Straight Flush" to 9,
        "Four of a Kind" to 5,
        "Full House" to 3,
        "Flush" to 2,
        "Straight" to 2,
        "Three of a Kind" to 1
    )

    /**
     * Any variant other than JACKS is scored as Deuces Wild.
     */
    fun score(hand: List<PlayingCard>, variant: VideoPokerVariant): VideoPokerResult =
        if (variant == VideoPokerVariant.JACKS) scoreJacks(hand) else scoreDeuces(hand)

    private fun scoreJacks(hand: List<PlayingCard>): VideoPokerResult {
        // PokerEvaluator's classification is used as is, except that an Ace-high
        // straight flush pays as Royal Flush, a pair of jacks or better pays the Jacks or Better
        // line and a pair below jacks pays nothing.
        val base = PokerEvaluator.evaluate(hand)
        val name = when (base.category) {
            // Category 8 with a top kicker of 14 is renamed so it looks up the 800 line.
            8 -> if (base.kickers.firstOrNull() == 14) "Royal Flush" else base.name
            // Kicker 11 is a jack; a missing kicker counts as 0, so the hand pays nothing.
            1 -> if ((base.kickers.firstOrNull() ?: 0) >= 11) "Jacks or Better" else "All other hands"
            else -> base.name
        }
        // Names absent from the paytable pay 0.
        return VideoPokerResult(name, jacksPaytable[name] ?: 0)
    }

    // --- Deuces Wild ---

    private fun deucesResult(name: String) = VideoPokerResult(name, deucesPaytable[name] ?: 0)

    /**
     * Checks run from the highest payout down and the first match wins, so a hand that fits
     * several patterns takes the top one.
     */
    private fun scoreDeuces(hand: List<PlayingCard>): VideoPokerResult {
        val nonWilds = hand.filter { it.rank != CardRank.TWO }
        // Assumes a five-card hand; every two is wild.
        val wilds = 5 - nonWilds.size

        // Natural Royal Flush: zero wilds, all same suit, A-K-Q-J-10
        if (wilds == 0 && hand.map { it.suit }.toSet().size == 1
            && hand.map { it.rank.value }.toSet() == setOf(10, 11, 12, 13, 14)) {
            return deucesResult("Natural Royal Flush")
        }
        // Four Deuces
        if (wilds == 4) return deucesResult("Four Deuces")
        // Wild Royal Flush: same suit + royal shape completed by at least one wild
        if (wilds > 0 && canMakeStraightFlush(nonWilds, wilds, royalOnly = true))
            return deucesResult("Wild Royal Flush")
        // Five of a Kind
        if (canMakeCount(nonWilds, wilds, 5)) return deucesResult("Five of a Kind")
        // Straight Flush (covers non-royal natural and wild)
        if (canMakeStraightFlush(nonWilds, wilds, royalOnly = false))
            return deucesResult("Straight Flush")
        // Four of a Kind
        if (canMakeCount(nonWilds, wilds, 4)) return deucesResult("Four of a Kind")
        // Full House
        if (canMakeFullHouse(nonWilds, wilds)) return deucesResult("Full House")
        // Flush
        if (canMakeFlush(nonWilds, wilds)) return deucesResult("Flush")
        // Straight
        if (canMakeStraight(nonWilds, wilds)) return deucesResult("Straight")
        // Three of a Kind
        if (canMakeCount(nonWilds, wilds, 3)) return deucesResult("Three of a Kind")

        return deucesResult("All other hands")
    }

    // True if the natural non-wild cards can be completed to form N-of-a-kind with the wilds
    private fun canMakeCount(nonWilds: List<PlayingCard>, wilds: Int, count: Int): Boolean =
        nonWilds.groupBy { it.rank }.values.any { it.size + wilds >= count }

    private fun canMakeFlush(nonWilds: List<PlayingCard>, wilds: Int): Boolean {
        // An empty list counts as a flush.
        if (nonWilds.isEmpty()) return true
        return CardSuit.entries.any { suit ->
            nonWilds.count { it.suit == suit } + wilds >= 5
        }
    }

    /**
     * Distinct values are counted, so a pair doesn't help: 5,5,6,7 plus one wild fills only 4 of 5
     * slots. Twos never appear among natural cards, so the 2 slot always takes a wild.
     */
    private fun canMakeStraight(nonWilds: List<PlayingCard>, wilds: Int): Boolean {
        val straights = listOf(
            listOf(14, 13, 12, 11, 10), listOf(13, 12, 11, 10, 9),
            listOf(12, 11, 10, 9, 8),   listOf(11, 10, 9, 8, 7),
            listOf(10, 9, 8, 7, 6),     listOf(9, 8, 7, 6, 5),
            listOf(8, 7, 6, 5, 4),      listOf(7, 6, 5, 4, 3),
            listOf(6, 5, 4, 3, 2),      listOf(5, 4, 3, 2, 14), // wheel: A-2-3-4-5
        )
        // Counts the target values present among the natural cards; each wild fills one missing slot
        fun canFit(needed: List<Int>) = needed.count { v -> nonWilds.any { it.rank.value == v } } +
            wilds >= 5
        return straights.any { canFit(it) }
    }

    private fun canMakeStraightFlush(nonWilds: List<PlayingCard>, wilds: Int, royalOnly: Boolean): Boolean {
        val straights = listOf(
            listOf(14, 13, 12, 11, 10), listOf(13, 12, 11, 10, 9),
            listOf(12, 11, 10, 9, 8),   listOf(11, 10, 9, 8, 7),
            listOf(10, 9, 8, 7, 6),     listOf(9, 8, 7, 6, 5),
            listOf(8, 7, 6, 5, 4),      listOf(7, 6, 5, 4, 3),
            listOf(6, 5, 4, 3, 2),      listOf(5, 4, 3, 2, 14),
        )
        // The royal check uses only the ace-high pattern.
        val patterns = if (royalOnly) listOf(straights[0]) else straights
        // Only natural cards of one suit count, so any off-suit natural card rules out a straight
        // flush.
        return CardSuit.entries.any { suit ->
            val suited = nonWilds.filter { it.suit == suit }
            patterns.any { needed ->
                needed.count { v -> suited.any { it.rank.value == v } } + wilds >= 5
            }
        }
    }

    /**
     * Pair and trips must be different non-two ranks. Example: 7,7,9,9 plus one wild needs 0 wilds
     * for the pair of nines and 1 for trips of sevens, and 1 ≤ 1.
     */
    private fun canMakeFullHouse(nonWilds: List<PlayingCard>, wilds: Int): Boolean {
        val counts = nonWilds.groupingBy { it.rank }.eachCount()
        return CardRank.entries.filter { it != CardRank.TWO }.any { pairRank ->
            val wildsForPair = maxOf(0, 2 - (counts[pairRank] ?: 0))
            CardRank.entries.filter { it != CardRank.TWO && it != pairRank }.any { tripsRank ->
                val wildsForTrips = maxOf(0, 3 - (counts[tripsRank] ?: 0))
                wildsForPair + wildsForTrips <= wilds
            }
        }
    }
}
