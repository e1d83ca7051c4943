/*
 * Represents a blast whose radius grows and then shrinks with age, and saves or restores it as
 * JSON.
 */
package com.belsatra.stevesgames.games

import java.util.UUID
import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

class DefenseBlast(val id: String = UUID.randomUUID().toString(), val point: MPoint, var age: Double = 0.0, val hostile: Boolean = false) {
    /**
     * The scale rises linearly to 1 at age 0.45, holds until 1.15, and falls to 0 at 2.0; for
     * example, age 0.225 gives 0.5 × 62 = 31, or 17 if hostile.
     */
    val radius: Double get() = max(0.0, min(1.0, min(age / 0.45, (2.0 - age) / 0.85))) * if (hostile) 34 else 62
    fun toJson(): JSONObject = JSONObject().put("id", id).put("point", point.toJson()).put("age", age).put("hostile", hostile)
    companion object { fun from(o: JSONObject) = DefenseBlast(o.getString("id"), MPoint.from(o.getJSONObject("point")), o.getDouble("age"), o.getBoolean("hostile")) } }
