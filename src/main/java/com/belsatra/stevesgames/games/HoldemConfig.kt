/*
 * Holds hold'em game settings with a default for each and round-trips them through JSONObject,
 * saving enums by name so from can restore them with valueOf.
 */
package com.belsatra.stevesgames.games

import org.json.JSONObject

class HoldemConfig(
    var mode: HoldemMode = HoldemMode.CASH,
    var cashBuyIn: Int = 200,
    var tournamentEntry: Int = 20,
    var opponents: Int = 3,
    var difficulty: HoldemDifficulty = HoldemDifficulty.EXPERT,
    var speed: HoldemSpeed = HoldemSpeed.MEDIUM,
    var playerName: String = "Alex"
) {
    /**
     * Builds a new instance field by field, so later changes to either object's vars do not touch
     * the other.
     */
    fun copy(): HoldemConfig =
        HoldemConfig(mode, cashBuyIn, tournamentEntry, opponents, difficulty, speed, playerName)

    fun toJson(): JSONObject = JSONObject()
        .put("mode", mode.name).put("cashBuyIn", cashBuyIn)
        .put("tournamentEntry", tournamentEntry).put("opponents", opponents)
        .put("difficulty", difficulty.name).put("speed", speed.name)
        .put("playerName", playerName)

    companion object {
        // Every key is required: a missing key makes getString or getInt throw, and an unknown
        // enum name makes valueOf throw.
        fun from(o: JSONObject) = HoldemConfig(
            mode = HoldemMode.valueOf(o.getString("mode")),
            cashBuyIn = o.getInt("cashBuyIn"),
            tournamentEntry = o.getInt("tournamentEntry"),
            opponents = o.getInt("opponents"),
            difficulty = HoldemDifficulty.valueOf(o.getString("difficulty")),
            speed = HoldemSpeed.valueOf(o.getString("speed")),
            playerName = o.getString("playerName")
        )
    }
}
