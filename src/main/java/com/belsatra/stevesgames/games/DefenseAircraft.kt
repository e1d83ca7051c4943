/*
 * Stores one aircraft's point, direction, satellite flag and drop value, and round-trips them
 * through JSON.
 */
package com.belsatra.stevesgames.games

import java.util.UUID

import org.json.JSONObject

/**
 * from reads every field with required getters, so JSON missing any key, drop included, throws
 * instead of falling back to the default of 1.2.
 */
class DefenseAircraft(val id: String = UUID.randomUUID().toString(), val point: MPoint, val direction: Double, val satellite: Boolean, var drop: Double = 1.2) { fun toJson(): JSONObject = JSONObject().put("id", id).put("point", point.toJson()).put("direction", direction).put("satellite", satellite).put("drop", drop)
    companion object { fun from(o: JSONObject) = DefenseAircraft(o.getString("id"), MPoint.from(o.getJSONObject("point")), o.getDouble("direction"), o.getBoolean("satellite"), o.getDouble("drop")) } }
