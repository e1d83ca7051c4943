package com.belsatra.stevesgames.games

/**
 * The two grid puzzles that share LogicModel and LogicScreen. `id` names the game's save and stats;
 * `sizes` are the board sides the options offer (and that the stats list best times for).
 */
enum class LogicKind(val id: String, val title: String, val sizes: List<Int>) {
    PATH("path", "Path", (4..7).toList()),
    BINARY("binary", "Binary", listOf(4, 6, 8)),
}
