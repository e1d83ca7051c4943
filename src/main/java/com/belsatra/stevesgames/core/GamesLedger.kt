package com.belsatra.stevesgames.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * One scope's stats: a summary of metrics per game, the account events waiting to sync, and the
 * eventIds the server rejected (with its reason).
 */
data class GamesLedger(
    val summaries: Map<String, Map<String, Double>> = emptyMap(),
    val pending: List<StatsEvent> = emptyList(),
    val rejected: Map<String, String> = emptyMap(),
) {
    /** A game's summary with its pending events (not the rejected ones) folded in. */
    fun displayed(game: String): Map<String, Double> =
        pending.filter { it.gameId == game && rejected[it.eventId] == null }
            .fold(summaries[game] ?: emptyMap()) { summary, event -> fold(game, summary, event.metrics) }

    fun toJson(): JSONObject = JSONObject()
        .put("summaries", JSONObject(summaries.mapValues { JSONObject(it.value) }))
        .put("pending", JSONArray(pending.map { it.toJson() }))
        .put("rejected", JSONObject(rejected))

    companion object {
        fun from(o: JSONObject): GamesLedger {
            val summaries = o.optJSONObject("summaries") ?: JSONObject()
            val pending = o.optJSONArray("pending") ?: JSONArray()
            val rejected = o.optJSONObject("rejected") ?: JSONObject()
            return GamesLedger(
                summaries = summaries.keys().asSequence().associateWith { game ->
                    val m = summaries.getJSONObject(game)
                    m.keys().asSequence().mapNotNull { k -> (m.opt(k) as? Number)?.let { k to it.toDouble() } }.toMap()
                },
                pending = (0 until pending.length()).map { StatsEvent.from(pending.getJSONObject(it)) },
                rejected = rejected.keys().asSequence().associateWith { rejected.getString(it) },
            )
        }

        /**
         * Folds one event's metrics into a summary (the stats server folds the same way). Values
         * that are not numbers are skipped; a key new to the summary takes the value.
         */
        fun fold(game: String, summary: Map<String, Double>, metrics: Map<String, Any?>): Map<String, Double> {
            val out = HashMap(summary)
            for ((key, raw) in metrics) {
                val value = (raw as? Number)?.toDouble() ?: continue
                val old = out[key]
                out[key] = when {
                    old == null -> value
                    "Mask" in key -> (old.toLong() or value.toLong()).toDouble()
                    key.startsWith("bestTime") || key == "bestFinish" -> minOf(old, value)
                    key == "score" || listOf("best", "highest", "largest", "longest").any { key.startsWith(it) } -> maxOf(old, value)
                    key == "finalFinish" || key == "opponentCount" -> value
                    else -> old + value
                }
            }
            return out
        }
    }
}
