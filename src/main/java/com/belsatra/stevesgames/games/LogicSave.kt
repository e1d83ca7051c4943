/*
 * Holds a snapshot of a logic puzzle in progress and converts it to and from org.json. The
 * snapshot covers the puzzle, the current cell values, a history of earlier value lists, elapsed
 * seconds, hints used, a completion flag and an event ID.
 */
package com.belsatra.stevesgames.games

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class LogicSave(
    val puzzle: LogicPuzzle, val values: List<Int>, val history: List<List<Int>> = emptyList(),
    val seconds: Int = 0, val hints: Int = 0, val completed: Boolean = false, val eventID: String = UUID.randomUUID().toString(),
) {
    fun toJson() = JSONObject().put("puzzle", puzzle.toJson()).put("values", JSONArray(values))
        .put("history", JSONArray(history.map { JSONArray(it) })).put("seconds", seconds).put("hints", hints)
        .put("completed", completed).put("eventID", eventID)

    companion object {
        // Only puzzle and values are required. A missing history becomes empty, seconds and hints
        // become 0, and completed becomes false. A missing eventID gets a fresh random UUID, so
        // loading the same old save twice yields different IDs.
        fun from(o: JSONObject) = LogicSave(
            LogicPuzzle.from(o.getJSONObject("puzzle")), o.getJSONArray("values").let { a -> (0 until a.length()).map { a.getInt(it) } },
            o.optJSONArray("history")?.let { outer -> (0 until outer.length()).map { pos -> outer.getJSONArray(pos).let { a -> (0 until a.length()).map { a.getInt(it) } } } } ?: emptyList(),
            o.optInt("seconds"), o.optInt("hints"), o.optBoolean("completed"),
            o.optString("eventID", UUID.randomUUID().toString()))
    }
}
