package com.belsatra.stevesgames.core

object VideoSlotsEvaluator {
    fun score(cards: List<PlayingCard>, variant: VideoPokerVariant): VideoPokerResult {
        if (variant == VideoPokerVariant.JACKS) {
            // A pair of jacks or better pays the "Jacks or Better" line directly;
            // everything else is scored by VideoPokerEvaluator.
            val base = PokerEvaluator.evaluate(cards)
            // A pair whose top kicker is at least 11 pays the Jacks or Better line here.
            if (base.category == 1 &&
                (base.kickers.firstOrNull() ?: 0) >= 11) {
                return VideoPokerResult(
                    "Jacks or Better",
                    VideoPokerEvaluator.jacksPaytable["Jacks or Better"] ?: 1
                )
            }
        }
        // DEUCES hands and all other JACKS hands are scored unchanged.
        return VideoPokerEvaluator.score(cards, variant)
    }
}
