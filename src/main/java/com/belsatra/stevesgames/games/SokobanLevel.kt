/*
 * Models a Sokoban level as immutable data that round-trips through JSON: from reads an object and
 * toJson writes the same keys back. The campaign list is parsed from a bundled asset on first
 * access and then cached. draft builds an in-memory level numbered 0, which isCustom treats as
 * authored.
 */
package com.belsatra.stevesgames.games

import com.belsatra.stevesgames.core.SteveStore
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// ----------------------------------------------------------------------------
// SokobanLevel — JSON level model. Campaign levels are bundled at
// assets/SokobanLevels.json. Authored levels have `number` 0.
// ----------------------------------------------------------------------------

data class SokobanLevel(
    val id: String,
    val number: Int,
    val title: String,
    val chapter: String,
    val rows: List<String>,
    val solution: String,
    val optimalPushes: Int,
    val explored: Int,
) {
    val isCustom get() = number == 0

    companion object {
        /**
         * Missing id, number, title, chapter or rows throws JSONException, while solution,
         * optimalPushes and explored default to an empty string or 0.
         */
        fun from(o: JSONObject) = SokobanLevel(
            id = o.getString("id"), number = o.getInt("number"), title = o.getString("title"),
            chapter = o.getString("chapter"),
            rows = o.getJSONArray("rows").let { a -> List(a.length()) { a.getString(it) } },
            solution = o.optString("solution"), optimalPushes = o.optInt("optimalPushes"),
            explored = o.optInt("explored")
        )

        /** The bundled campaign, loaded once; empty if the asset can't be read or parsed. */
        val campaign: List<SokobanLevel> by lazy {
            // Any failure, including a bad entry, yields an empty list, and because lazy caches
            // the result, the load is never retried.
            runCatching {
                val ctx = SteveStore.appContext
                val json = ctx.assets.open("SokobanLevels.json").bufferedReader().use { it.readText() }
                val arr = JSONArray(json)
                List(arr.length()) { from(arr.getJSONObject(it)) }
            }.getOrElse { emptyList() }
        }

        /** A fresh walled-off grid for a custom level. */
        fun draft(width: Int = 8, height: Int = 8): SokobanLevel {
            // Border cells become walls and the interior stays floor, so width 4 and height 3 give
            // "####", "#  #", "####".
            val rows = List(height) { y -> buildString { for (x in 0 until width) append(if (x == 0 || y == 0 || x == width - 1 || y == height - 1) '#' else ' ') } }
            return SokobanLevel(UUID.randomUUID().toString(), 0, "My Warehouse", "My Levels", rows, "", 0, 0)
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("number", number).put("title", title).put("chapter", chapter)
        .put("rows", JSONArray(rows)).put("solution", solution)
        .put("optimalPushes", optimalPushes).put("explored", explored)
}
