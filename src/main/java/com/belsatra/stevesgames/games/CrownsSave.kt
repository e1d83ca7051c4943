/*
 * Holds a saved Crowns game (its puzzle, marks, history, elapsed seconds, hints, completion flag
 * and event ID) and converts it to and from JSON.
 */
package com.belsatra.stevesgames.games

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * toJson writes each history entry as a nested JSON array, and a new save gets a fresh random UUID
 * as its eventID.
 */
data class CrownsSave(val puzzle: CrownsPuzzle, val marks: List<Int>, val history: List<List<Int>> = emptyList(), val seconds: Int = 0, val hints: Int = 0, val completed: Boolean = false, val eventID: String = UUID.randomUUID().toString()) { fun toJson(): JSONObject = JSONObject().put("puzzle", puzzle.toJson()).put("marks", JSONArray(marks)).put("history", JSONArray(history.map { JSONArray(it) })).put("seconds", seconds).put("hints", hints).put("completed", completed).put("eventID", eventID)
    /**
     * Only puzzle and marks are required; a missing history gives an empty list, missing seconds
     * and hints give 0, completed gives false, and eventID gives a new random UUID.
     */
    companion object { fun from(o: JSONObject) = CrownsSave(CrownsPuzzle.from(o.getJSONObject("puzzle")), (0 until o.getJSONArray("marks").length()).map { o.getJSONArray("marks").getInt(it) }, o.optJSONArray("history")?.let { a -> (0 until a.length()).map { i -> val j=a.getJSONArray(i); (0 until j.length()).map{k->j.getInt(k)} } } ?: emptyList(), o.optInt("seconds"), o.optInt("hints"), o.optBoolean("completed"), o.optString("eventID", UUID.randomUUID().toString())) } }
