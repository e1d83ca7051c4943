package com.belsatra.stevesgames.games

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.ui.Haptics
import kotlin.random.Random

class Game2048(private val random: Random = Random.Default) {
    val playScope = SteveStore.scope

    var state by mutableStateOf(State2048.blank())
        private set
    var message by mutableStateOf("Swipe anywhere on the board to move.")
    var canUndo by mutableStateOf(false)
        private set
    private var previous: State2048? = null

    init {
        SteveStore.loadJson(SAVE_KEY, playScope)?.let(State2048::from)?.let {
            state = it
            if (playScope == "local") {
                GamesAccount.seedLocal(
                    gameId = "2048",
                    stats = mapOf("score" to it.best.toDouble(), "highestTile" to it.cells.max().toDouble()),
                )
            }
        } ?: run {
            spawn()
            spawn()
            save()
        }
    }

    fun newGame() {
        state = State2048.blank(best = state.best)
        previous = null
        canUndo = false
        spawn()
        spawn()
        save()
        message = "New board. Build toward 2048."
    }

    fun move(direction: Move2048) {
        if (state.gameOver) return
        val last = state
        val next = MutableList(16) { 0 }
        var scoreGain = 0
        for (i in 0 until 4) {
            val line = lineIndexes(direction, i)
            val values = line.map { state.cells[it] }.filter { it != 0 }
            val merged = mutableListOf<Int>()
            var index = 0
            while (index < values.size) {
                // A merged tile is skipped at once, so each tile merges at most once per move:
                // 2,2,2,2 becomes 4,4 and 4,4,8 becomes 8,8, not 16.
                if (index + 1 < values.size && values[index] == values[index + 1]) {
                    val value = values[index] * 2
                    merged += value
                    scoreGain += value
                    index += 2
                } else {
                    merged += values[index]
                    index += 1
                }
            }
            line.forEachIndexed { lineIndex, boardIndex ->
                next[boardIndex] = merged.getOrElse(lineIndex) { 0 }
            }
        }
        // If nothing slid or merged, the move is ignored, with no spawn, undo snapshot, save or
        // recorded event.
        if (next == state.cells) return
        previous = last
        canUndo = true
        state = last.copy(cells = next, score = last.score + scoreGain).let { it.copy(best = maxOf(it.best, it.score)) }
        // The win flag stays set, so the message and haptic fire only on the first 2048.
        if (next.max() >= 2048 && !state.won) {
            state = state.copy(won = true)
            message = "2048 reached. Keep going!"
            Haptics.success()
        }
        // The new tile is placed before checking for moves, since it can fill the last empty cell.
        spawn()
        if (!hasMoves()) {
            state = state.copy(gameOver = true)
            message = "No moves remain."
        } else if (scoreGain > 0 && !state.won) {
            message = "+$scoreGain points"
        }
        // Completion is reported once per board; later moves record plain progress.
        val newlyGameOver = state.gameOver && state.completionReported != true
        if (newlyGameOver) state = state.copy(completionReported = true)
        save()
        GamesAccount.record(
            gameId = "2048",
            eventType = if (newlyGameOver) "game-completed" else "game-progress",
            stats = mapOf(
                "gamesPlayed" to if (newlyGameOver) 1.0 else 0.0,
                "gamesWon" to if (newlyGameOver && state.won) 1.0 else 0.0,
                "score" to state.score.toDouble(),
                "highestTile" to state.cells.max().toDouble(),
            ),
            tablet = playScope,
        )
    }

    fun undo() {
        val saved = previous ?: return
        // Keep the current completion flag so undoing past a game over does not let the same board
        // report completion a second time.
        state = saved.copy(completionReported = state.completionReported)
        previous = null
        canUndo = false
        message = "Last move undone."
        save()
    }

    // Board indexes of one row or column, ordered from the edge tiles slide toward.
    private fun lineIndexes(direction: Move2048, line: Int): List<Int> {
        val indexes = (0 until 4).map { line * 4 + it }
        return when (direction) {
            Move2048.LEFT -> indexes
            Move2048.RIGHT -> indexes.asReversed()
            Move2048.UP -> (0 until 4).map { it * 4 + line }
            // DOWN on column 1 gives 13, 9, 5, 1.
            Move2048.DOWN -> (0 until 4).map { (3 - it) * 4 + line }
        }
    }

    private fun spawn() {
        val empty = state.cells.indices.filter { state.cells[it] == 0 }
        if (empty.isEmpty()) return
        val cells = state.cells.toMutableList()
        // A new tile is 2 with probability 0.9, otherwise 4.
        cells[empty.random(random)] = if (random.nextDouble() < 0.9) 2 else 4
        state = state.copy(cells = cells)
    }

    private fun hasMoves(): Boolean {
        val b = state.cells
        if (b.contains(0)) return true
        for (row in 0 until 4) for (col in 0 until 4) {
            val i = row * 4 + col
            // The col < 3 and row < 3 checks stop a row end from pairing with the next row's
            // start.
            if (col < 3 && b[i] == b[i + 1]) return true
            if (row < 3 && b[i] == b[i + 4]) return true
        }
        return false
    }

    private fun save() = SteveStore.saveJson(state.toJson(), SAVE_KEY, playScope)

    companion object {
        const val SAVE_KEY = "2048.save.v1"
    }
}
