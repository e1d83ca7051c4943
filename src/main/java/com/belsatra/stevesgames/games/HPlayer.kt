/*
 * Holds one card-game seat's mutable state: chips, dealt cards, fold, all-in and out flags, the
 * current bet and the total contributed. It converts that state to and from a JSONObject using
 * matching keys.
 */
package com.belsatra.stevesgames.games

import com.belsatra.stevesgames.core.PlayingCard
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HPlayer(
    val id: Int,
    val name: String,
    var stack: Int,
    var cards: List<PlayingCard> = emptyList(),
    var folded: Boolean = false,
    var allIn: Boolean = false,
    var bet: Int = 0,
    var contributed: Int = 0,
    val human: Boolean = false,
    var out: Boolean = false,
) {
    /**
     * Writes every field, with cards as an array of each card's own JSON; the key names must stay
     * identical to those read in from.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("stack", stack)
        .put("cards", JSONArray(cards.map { it.toJson() }))
        .put("folded", folded).put("allIn", allIn).put("bet", bet).put("contributed", contributed)
        .put("human", human).put("out", out)

    companion object {
        // Strict getters make a missing or mistyped key throw JSONException instead of defaulting.
        // Arguments are positional, so reordering constructor parameters would silently swap
        // same-typed values such as bet and contributed.
        @Throws(JSONException::class)
        fun from(o: JSONObject) = HPlayer(
            o.getInt("id"), o.getString("name"), o.getInt("stack"),
            o.getJSONArray("cards").let { a -> (0 until a.length()).map { PlayingCard.from(a.getJSONObject(it)) } },
            o.getBoolean("folded"), o.getBoolean("allIn"), o.getInt("bet"), o.getInt("contributed"),
            o.getBoolean("human"), o.getBoolean("out"),
        )
    }
}
