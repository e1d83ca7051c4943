/*
 * Pacing choices; slower entries carry larger delay values.
 */
package com.belsatra.stevesgames.games

enum class HoldemSpeed(val title: String, val delay: Long) {
    SLOW("Slow", 900), MEDIUM("Medium", 480), FAST("Fast", 200), INSTANT("Instant", 20)
}
