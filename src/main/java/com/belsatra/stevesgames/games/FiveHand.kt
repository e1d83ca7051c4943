/*
 * Records one hand of cards with an optional result and payout, and keeps absent values as null
 * through JSON.
 */
package com.belsatra.stevesgames.games

import com.belsatra.stevesgames.core.PlayingCard

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null result or payout is written as JSONObject.NULL, so the key stays present.
 */
class FiveHand(val id: String = UUID.randomUUID().toString(), val cards: List<PlayingCard>, val result: String?, val payout: Int?) { fun toJson(): JSONObject = JSONObject().put("id", id).put("cards", JSONArray(cards.map{it.toJson()})).put("result", result ?: JSONObject.NULL).put("payout", payout ?: JSONObject.NULL)
    /**
     * isNull treats a missing key and JSON null alike, so either one restores result or payout as
     * null.
     */
    companion object { fun from(o: JSONObject) = FiveHand(o.getString("id"), (0 until o.getJSONArray("cards").length()).map { PlayingCard.from(o.getJSONArray("cards").getJSONObject(it)) }, o.optString("result").takeIf { !o.isNull("result") }, if (o.isNull("payout")) null else o.getInt("payout")) } }
