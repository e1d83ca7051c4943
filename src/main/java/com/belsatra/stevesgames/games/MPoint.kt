/*
 * A mutable 2D point with helpers for distance, stepping toward another point, copying and JSON
 * conversion.
 */
package com.belsatra.stevesgames.games

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

class MPoint(var x: Double, var y: Double) {
    fun distance(b: MPoint) = hypot(x - b.x, y - b.y)
    /**
     * Moves at most dist toward b. Capping the fraction at 1 stops overshoot, and the 0.001 floor
     * avoids dividing by zero. For example, (0,0) toward (10,0) with dist 4 gives (4,0).
     */
    fun toward(b: MPoint, dist: Double) = MPoint(x + (b.x - x) * min(1.0, dist / max(.001, distance(b))), y + (b.y - y) * min(1.0, dist / max(.001, distance(b))))
    fun copy() = MPoint(x, y)
    fun toJson() = JSONObject().put("x", x).put("y", y)
    companion object { fun from(o: JSONObject) = MPoint(o.getDouble("x"), o.getDouble("y")) }
}
