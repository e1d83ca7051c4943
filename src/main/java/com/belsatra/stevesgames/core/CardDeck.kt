/*
 * Builds a deck with one card per suit and rank pair, and shuffled copies.
 */
package com.belsatra.stevesgames.core

object CardDeck {
    /**
     * The getter builds a new list on every read.
     */
    val standard: List<PlayingCard>
        get() = CardSuit.entries.flatMap { suit -> CardRank.entries.map { rank -> PlayingCard(suit, rank) } }

    fun shuffled(): List<PlayingCard> = standard.shuffled()
}
