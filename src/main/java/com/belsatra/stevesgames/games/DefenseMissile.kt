package com.belsatra.stevesgames.games

import java.util.UUID

import org.json.JSONObject

class DefenseMissile(val id: String = UUID.randomUUID().toString(), val start: MPoint, var point: MPoint, val target: MPoint, val speed: Double, val kind: Int, var split: Boolean = false) { fun toJson(): JSONObject = JSONObject().put("id", id).put("origin", start.toJson()).put("point", point.toJson()).put("target", target.toJson()).put("speed", speed).put("kind", kind).put("split", split)
    /**
     * Every field is required. The three points follow constructor order: start (saved as origin), point, target.
     */
    companion object { fun from(o: JSONObject) = DefenseMissile(o.getString("id"), MPoint.from(o.getJSONObject("origin")), MPoint.from(o.getJSONObject("point")), MPoint.from(o.getJSONObject("target")), o.getDouble("speed"), o.getInt("kind"), o.getBoolean("split")) } }
