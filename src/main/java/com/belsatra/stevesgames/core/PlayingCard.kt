/*
 * Represents a card by suit and rank, and converts it to and from JSON with the suit as its
 * lowercase enum name and the rank as its integer value.
 */
package com.belsatra.stevesgames.core

import org.json.JSONObject

data class PlayingCard(val suit: CardSuit, val rank: CardRank) {
    val id: String get() = "${suit.name.lowercase()}-${rank.value}"
    val shortName: String get() = rank.label + suit.symbol
    fun toJson(): JSONObject = JSONObject().put("suit", suit.name.lowercase()).put("rank", rank.value)
    companion object {
        // The suit lookup ignores case, and first() throws when no suit name matches.
        fun from(o: JSONObject): PlayingCard = PlayingCard(
            CardSuit.entries.first { it.name.equals(o.getString("suit"), true) },
            CardRank.of(o.getInt("rank"))
        )
    }
}
