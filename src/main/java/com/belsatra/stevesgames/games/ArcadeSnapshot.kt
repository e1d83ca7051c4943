/*
 * Carries one report of a running arcade game as plain values whose defaults describe a fresh
 * game, and derives two flags from the free-form state string.
 */
package com.belsatra.stevesgames.games

/**
 * One stats report of a running arcade game. Defaults describe a fresh game.
 */
class ArcadeSnapshot(
    val state: String = "ready",
    val paused: Boolean = false,
    val stats: List<Pair<String, String>> = listOf(
        "Score" to "0", "Best" to "0", "Level" to "1", "Lives" to "3"
    ),
    val settings: Map<String, Any> = emptyMap(),
    val message: String = "",
    val weapon: String = "Cannon",
    val power: Int = 1,
    val fuel: Int = 600,
    val charge: Double? = null,
    val nickname: String = "New recruit",
    val seconds: Int = 0,
    val canHold: Boolean = true,
    val swarmRemaining: Int = 32,
    val swarmHits: Int = 0,
    val swarmChallenge: Boolean = false,
    val swarmDual: Boolean = false,
    val swarmCaptured: Boolean = false
) {
    /**
     * Exact match against three spellings, so any other state, including an unknown one, is not
     * finished.
     */
    val finished: Boolean get() = state in listOf("over", "gameover", "dead")
    /**
     * With the default "ready" a fresh snapshot is ready and not finished.
     */
    val ready: Boolean get() = state in listOf("ready", "idle", "title")
}
