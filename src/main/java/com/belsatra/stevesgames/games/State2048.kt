/*
 * Holds a 2048 game's state and converts it to and from org.json objects. toJson writes
 * completionReported only when set, so from reads it back as null when absent, and blank starts a
 * new game that keeps the best score.
 */
package com.belsatra.stevesgames.games

import org.json.JSONArray
import org.json.JSONObject

/** 4x4 grid of 16 cells, 0 = empty. */
data class State2048(
    val cells: List<Int>,
    val score: Int,
    val best: Int,
    val gameOver: Boolean,
    val won: Boolean,
    val completionReported: Boolean? = null
) {
    fun toJson(): JSONObject = JSONObject()
        .put("cells", JSONArray(cells))
        .put("score", score)
        .put("best", best)
        .put("gameOver", gameOver)
        .put("won", won)
        .apply { completionReported?.let { put("completionReported", it) } }

    companion object {
        fun blank(best: Int = 0): State2048 =
            State2048(List(16) { 0 }, 0, best, false, false)

        /**
         * Returns null if cells is missing or not sixteen long; other missing keys make the get
         * calls throw.
         */
        fun from(o: JSONObject): State2048? {
            val arr = o.optJSONArray("cells") ?: return null
            if (arr.length() != 16) return null
            return State2048(
                cells = List(16) { arr.getInt(it) },
                score = o.getInt("score"),
                best = o.getInt("best"),
                gameOver = o.getBoolean("gameOver"),
                won = o.getBoolean("won"),
                completionReported = if (o.has("completionReported")) o.getBoolean("completionReported") else null
            )
        }
    }
}
