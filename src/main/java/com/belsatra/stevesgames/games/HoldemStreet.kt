package com.belsatra.stevesgames.games

/**
 * Saved by constant name, so only title can be reworded.
 */
enum class HoldemStreet(val title: String) {
    PREFLOP("Preflop"), FLOP("Flop"), TURN("Turn"), RIVER("River"), SHOWDOWN("Showdown"), FINISHED("Finished")
}
