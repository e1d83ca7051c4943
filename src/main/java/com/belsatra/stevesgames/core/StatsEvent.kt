/*
 * Wraps one game stats event with generated defaults for its id and timestamp, writes it as JSON
 * with fixed schema, client and source fields added, and rebuilds it from such JSON.
 */
package com.belsatra.stevesgames.core

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.HashMap
import java.util.UUID
import org.json.JSONObject

class StatsEvent(
    val eventId: String = UUID.randomUUID().toString(),
    val gameId: String,
    val eventType: String,
    val occurredAt: String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
    val metrics: Map<String, Any?>
) {
    /**
     * The constant fields are added on every write but never read back by from, so a round trip
     * regenerates them.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("eventId", eventId)
        .put("gameId", gameId)
        .put("eventType", eventType)
        .put("schemaVersion", 1)
        .put("occurredAt", occurredAt)
        .put("clientVersion", "steves-android-1.0")
        .put("source", "offline-sync")
        .put("metrics", JSONObject(metrics))

    companion object {
        fun from(o: JSONObject): StatsEvent {
            val m = o.getJSONObject("metrics")
            val map = HashMap<String, Any?>()
            // Copies each metrics entry into a plain map; a missing required key makes getString
            // or getJSONObject throw.
            m.keys().forEach { k -> map[k] = m.get(k) }
            return StatsEvent(
                eventId = o.getString("eventId"),
                gameId = o.getString("gameId"),
                eventType = o.getString("eventType"),
                occurredAt = o.getString("occurredAt"),
                metrics = map
            )
        }
    }
}
