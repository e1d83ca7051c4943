/*
 * Lists the three Reversi difficulty levels, each with a display title.
 */
package com.belsatra.stevesgames.games

enum class ReversiDifficulty(val title: String) {
    Easy("Easy"), Medium("Medium"), Hard("Hard")
}
