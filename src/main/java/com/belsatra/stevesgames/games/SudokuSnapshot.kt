/*
 * Holds a Sudoku board state (grid, per-cell note sets, mistake and hint counts) and writes it to,
 * or rebuilds it from, a JSON object using the same four keys.
 */
package com.belsatra.stevesgames.games

import org.json.JSONArray
import org.json.JSONObject

class SudokuSnapshot(
    val grid: List<Int>,
    val notes: List<Set<Int>>,
    val mistakes: Int,
    val hints: Int
) {
    fun toJson(): JSONObject = JSONObject()
        .put("grid", JSONArray(grid))
        .put("notes", JSONArray(notes.map { JSONArray(it.sorted()) }))
        .put("mistakes", mistakes)
        .put("hints", hints)

    companion object {
        fun from(o: JSONObject) = SudokuSnapshot(
            grid = o.getJSONArray("grid").ints(),
            notes = o.getJSONArray("notes").noteSets(),
            mistakes = o.getInt("mistakes"),
            hints = o.getInt("hints")
        )
    }
}
