/*
 * Runs a Reversi match between a human (1) and the computer (-1) on a flat row-major list board of
 * side 8, 10 or 12, held in Compose state so the UI redraws on each change. A human move goes
 * through play, apply, save and advance. advance then either passes the turn, ends the game, or
 * posts computerMove on the main-thread handler after a delay, and computerMove calls advance
 * again. Moves, passes and resets are saved through SteveStore under SAVE_KEY for playScope, and
 * init restores that save when its size and board length agree. The companion's board functions
 * serve both live play and the minimax search.
 */
package com.belsatra.stevesgames.games

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.ui.Haptics
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * With autoPlay false, no computer turn is ever posted, so computerMove must be called directly.
 */
class ReversiGame(
    private val random: Random = Random.Default,
    private val autoPlay: Boolean = true,
) {
    val playScope: String = SteveStore.scope
    var board by mutableStateOf<List<Int>>(emptyList()); private set
    var size by mutableIntStateOf(8); private set
    var difficulty by mutableStateOf(ReversiDifficulty.Medium); private set
    var turn by mutableIntStateOf(HUMAN); private set
    var ended by mutableStateOf(false); private set
    var thinking by mutableStateOf(false); private set
    var message by mutableStateOf("Place a dark disc to begin.")
    var hintIndex by mutableStateOf<Int?>(null)
    private val handler = Handler(Looper.getMainLooper())

    init {
        // The stored setting is accepted only if it parses to 8, 10 or 12; anything else,
        // including a non-number, falls back to 8.
        size = SteveStore.getSetting("reversi.board-size", "8").toIntOrNull()?.takeIf { it in listOf(8, 10, 12) } ?: 8
        difficulty = ReversiDifficulty.entries.firstOrNull { it.name.equals(SteveStore.getSetting("reversi.difficulty", "Medium"), true) } ?: ReversiDifficulty.Medium
        val saved = SteveStore.loadJson(SAVE_KEY, playScope)
        val savedSize = saved?.optInt("size") ?: 0
        val savedBoard = saved?.optJSONArray("board")
        // A save is restored only when its size is valid and its board has exactly size*size cells
        // (100 for size 10). Otherwise newGame replaces the save.
        if (saved != null && savedSize in listOf(8, 10, 12) && savedBoard?.length() == savedSize * savedSize) {
            size = savedSize
            // save writes the difficulty in lowercase, so the match ignores case; an unknown name
            // keeps the difficulty from settings.
            difficulty = ReversiDifficulty.entries.firstOrNull { it.name.equals(saved.optString("difficulty"), true) } ?: difficulty
            board = (0 until savedBoard!!.length()).map(savedBoard::getInt)
            turn = saved.getInt("turn")
            ended = saved.getBoolean("ended")
            message = if (ended) resultText else if (turn == HUMAN) "Your turn — choose a glowing square." else "Computer is thinking…"
            // A fresh instance has nothing queued on its handler, so a saved computer turn must be
            // posted again here.
            if (turn == COMPUTER && !ended && autoPlay) scheduleComputer()
        } else newGame()
    }

    val humanScore get() = board.count { it == HUMAN }
    val computerScore get() = board.count { it == COMPUTER }
    /**
     * Recomputed on every read by scanning every cell.
     */
    val legalHumanMoves get() = moves(board, HUMAN, size)
    val resultText get() = when {
        humanScore == computerScore -> "Draw · $humanScore–$computerScore"
        humanScore > computerScore -> "You win · $humanScore–$computerScore"
        else -> "Computer wins · $computerScore–$humanScore"
    }

    /**
     * No range check happens here; only init limits a reloaded size to 8, 10 or 12.
     */
    fun setBoardSize(newSize: Int) { size = newSize; SteveStore.setSetting("reversi.board-size", newSize.toString()); newGame() }
    fun changeDifficulty(newDifficulty: ReversiDifficulty) { difficulty = newDifficulty; SteveStore.setSetting("reversi.difficulty", newDifficulty.name); newGame() }

    fun newGame() {
        // Drops any pending computerMove so that it cannot play on the new board.
        handler.removeCallbacksAndMessages(null)
        board = MutableList(size * size) { EMPTY }.also {
            val half = size / 2
            // On 8x8, half is 4, so HUMAN gets 35 and 28 and COMPUTER gets 36 and 27, two diagonal
            // pairs in the centre.
            it[half * size + half - 1] = HUMAN
            it[half * size + half] = COMPUTER
            it[(half - 1) * size + half] = HUMAN
            it[(half - 1) * size + half - 1] = COMPUTER
        }
        turn = HUMAN; ended = false; thinking = false; hintIndex = null
        message = "Place a dark disc to begin."
        save()
    }

    fun play(index: Int) {
        if (ended || thinking || turn != HUMAN) return
        // Taps on squares that are not in the legal list are ignored without any message.
        val move = legalHumanMoves.firstOrNull { it.index == index } ?: return
        board = apply(board, move, HUMAN)
        hintIndex = null
        turn = COMPUTER
        save()
        advance()
    }

    fun hint() {
        if (turn != HUMAN || ended) return
        // Ties go to the lowest index, because maxByOrNull keeps the first maximum. With no legal
        // move the hint becomes null.
        hintIndex = legalHumanMoves.maxByOrNull(::score)?.index
        message = "The amber ring marks a strong move."
    }

    private fun advance() {
        // If the side to move has no move and neither does the other, the game ends. If only the
        // mover is stuck, the turn passes to the other side.
        if (moves(board, turn, size).isEmpty()) {
            if (moves(board, -turn, size).isEmpty()) return finish()
            val previous = turn
            turn = -turn
            message = if (previous == HUMAN) "No legal move for you — computer plays again." else "Computer passes — your turn."
            save()
            if (turn == COMPUTER && autoPlay) scheduleComputer()
            return
        }
        // Reaching the human branch clears thinking and invites the next tap.
        if (turn == COMPUTER) { if (autoPlay) scheduleComputer() } else {
            thinking = false; message = "Your turn — choose a glowing square."; save()
        }
    }

    private fun scheduleComputer() {
        thinking = true; message = "Computer is thinking…"
        // Hard waits 360 ms before moving; Easy and Medium wait 180 ms.
        handler.postDelayed({ computerMove() }, if (difficulty == ReversiDifficulty.Hard) 360L else 180L)
    }

    fun computerMove() {
        if (ended || turn != COMPUTER) return
        // When the computer has no move, chooseMove returns null and the board is unchanged, yet
        // the turn still passes, and advance checks again.
        chooseMove(moves(board, COMPUTER, size))?.let { board = apply(board, it, COMPUTER) }
        turn = HUMAN
        thinking = false
        save()
        advance()
    }

    private fun chooseMove(options: List<ReversiMove>) = when (difficulty) {
        ReversiDifficulty.Easy -> options.randomOrNull(random)
        // Noise from 0 to 7 lets a move scored up to 7 below the best one still be chosen.
        ReversiDifficulty.Medium -> options.maxByOrNull { score(it) + random.nextDouble(0.0, 7.0) }
        ReversiDifficulty.Hard -> {
            // Each option is judged by searching the human reply first. The search is 4 plies on
            // 8x8, 3 on 10x10 and 2 on 12x12.
            val depth = when (size) { 8 -> 4; 10 -> 3; else -> 2 }
            options.maxByOrNull { minimax(apply(board, it, COMPUTER), HUMAN, depth, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY) }
        }
    }

    /**
     * Alpha-beta search in which COMPUTER maximises evaluate and HUMAN minimises it. A forced pass
     * uses up one ply without placing a disc.
     */
    private fun minimax(state: List<Int>, player: Int, depth: Int, alphaIn: Double, betaIn: Double): Double {
        var alpha = alphaIn; var beta = betaIn
        val available = moves(state, player, size)
        // A finished game is scored by the same heuristic as any other position, not by the final
        // disc count.
        if (depth == 0 || (available.isEmpty() && moves(state, -player, size).isEmpty())) return evaluate(state)
        if (available.isEmpty()) return minimax(state, -player, depth - 1, alpha, beta)
        return if (player == COMPUTER) {
            var value = Double.NEGATIVE_INFINITY
            for (move in available) {
                value = max(value, minimax(apply(state, move, player), -player, depth - 1, alpha, beta))
                // Once alpha reaches beta, the minimising parent will never choose this branch, so
                // the remaining moves are skipped.
                alpha = max(alpha, value); if (alpha >= beta) break
            }
            value
        } else {
            var value = Double.POSITIVE_INFINITY
            for (move in available) {
                value = min(value, minimax(apply(state, move, player), -player, depth - 1, alpha, beta))
                beta = min(beta, value); if (alpha >= beta) break
            }
            value
        }
    }

    /**
     * Taking a corner that flips 2 discs scores 120 + 2*3 = 126.
     */
    private fun score(move: ReversiMove) = positional(move.index, size) + move.flips.size * 3.0

    /**
     * Positive values favour the computer. Each disc adds or subtracts its square's weight, and
     * mobility is added on top.
     */
    private fun evaluate(state: List<Int>): Double {
        var value = 0.0
        for (index in state.indices) {
            if (state[index] == COMPUTER) value += positional(index, size)
            else if (state[index] == HUMAN) value -= positional(index, size)
        }
        // Each extra legal move the computer has over the human is worth 8.
        value += (moves(state, COMPUTER, size).size - moves(state, HUMAN, size).size) * 8.0
        return value
    }

    private fun finish() {
        // The guard keeps the stats from being recorded twice for the same game.
        if (ended) return
        ended = true; thinking = false; message = resultText; save(); Haptics.success()
        val score = humanScore
        val opponent = computerScore
        // Each flag is 1.0 or 0.0. bestMargin clamps losses to zero, so a 40–24 win records 16 and
        // a loss records 0.
        GamesAccount.record("reversi", "game-completed", mapOf(
            "gamesPlayed" to 1.0,
            "gamesWon" to if (score > opponent) 1.0 else 0.0,
            "gamesLost" to if (score < opponent) 1.0 else 0.0,
            "gamesTied" to if (score == opponent) 1.0 else 0.0,
            "bestMargin" to maxOf(0, score - opponent).toDouble(),
            "easyWins" to if (score > opponent && difficulty == ReversiDifficulty.Easy) 1.0 else 0.0,
            "mediumWins" to if (score > opponent && difficulty == ReversiDifficulty.Medium) 1.0 else 0.0,
            "hardWins" to if (score > opponent && difficulty == ReversiDifficulty.Hard) 1.0 else 0.0,
        ), owner = playScope)
    }

    private fun save() {
        SteveStore.saveJson(JSONObject().put("board", JSONArray(board)).put("size", size).put("turn", turn).put("ended", ended).put("difficulty", difficulty.name.lowercase()), SAVE_KEY, playScope)
    }

    companion object {
        /**
         * Players are +1 and -1, so -player is always the opponent. EMPTY is 0.
         */
        const val SAVE_KEY = "reversi.save.v1"; const val EMPTY = 0; const val HUMAN = 1; const val COMPUTER = -1
        /**
         * The eight neighbouring (dx, dy) steps, including diagonals.
         */
        private val directions = listOf(-1 to -1, 0 to -1, 1 to -1, -1 to 0, 1 to 0, -1 to 1, 0 to 1, 1 to 1)
        /**
         * A square is a legal move only if it flips at least one disc. Moves come back in
         * ascending index order.
         */
        fun moves(state: List<Int>, player: Int, size: Int) = state.indices.mapNotNull { index -> flips(state, index, player, size).takeIf { it.isNotEmpty() }?.let { ReversiMove(index, it) } }
        fun flips(state: List<Int>, index: Int, player: Int, size: Int): List<Int> {
            if (state[index] != EMPTY) return emptyList()
            val column = index % size; val row = index / size; val result = mutableListOf<Int>()
            for ((dx, dy) in directions) {
                // Walks outward from the neighbouring cell for as long as the cells hold opponent
                // discs.
                var x = column + dx; var y = row + dy; val candidate = mutableListOf<Int>()
                while (x in 0 until size && y in 0 until size) {
                    val current = y * size + x
                    if (state[current] != -player) break
                    candidate += current; x += dx; y += dy
                }
                // The run counts only if it is non-empty and ends, still on the board, at one of
                // the player's own discs. Hitting an empty cell or the edge discards it.
                if (candidate.isNotEmpty() && x in 0 until size && y in 0 until size && state[y * size + x] == player) result += candidate
            }
            return result
        }
        /**
         * Works on a copy, so the input list is unchanged; minimax relies on this when it branches
         * from one state.
         */
        fun apply(state: List<Int>, move: ReversiMove, player: Int) = state.toMutableList().also { it[move.index] = player; move.flips.forEach { flip -> it[flip] = player } }
        /**
         * Corners are worth 120 and the squares diagonally inside them -55. Edge squares beside a
         * corner are worth -28, other edge squares 20, and the interior 3. The corner case must be
         * tested first.
         */
        fun positional(index: Int, size: Int): Double {
            val column = index % size; val row = index / size; val last = size - 1; val previous = size - 2
            return when {
                (column == 0 || column == last) && (row == 0 || row == last) -> 120.0
                (column == 1 || column == previous) && (row == 1 || row == previous) -> -55.0
                (column == 0 || column == last) && (row == 1 || row == previous) -> -28.0
                (row == 0 || row == last) && (column == 1 || column == previous) -> -28.0
                // On 8x8, index 3 (row 0, column 3) falls through to here and scores 20.
                column == 0 || column == last || row == 0 || row == last -> 20.0
                else -> 3.0
            }
        }
    }
}
