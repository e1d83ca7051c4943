/*
 * Holds a Sokoban state (player square, box squares, move and push counts) with a JSON round trip
 * under short keys.
 */
package com.belsatra.stevesgames.games

import org.json.JSONArray
import org.json.JSONObject

data class SPos(val player: Int, val boxes: Set<Int>, val moves: Int = 0, val pushes: Int = 0) {
    /**
     * Boxes are sorted first, so equal sets always serialize to the same array order.
     */
    fun toJson() = JSONObject().put("p", player).put("b", JSONArray(boxes.sorted())).put("m", moves).put("s", pushes)
    companion object { fun from(o: JSONObject): SPos { val array = o.getJSONArray("b"); return SPos(o.getInt("p"), List(array.length()){array.getInt(it)}.toSet(), o.getInt("m"), o.getInt("s")) } }
}
