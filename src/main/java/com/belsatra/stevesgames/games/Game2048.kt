/*
 * Runs a 2048 game on a 4x4 board kept as a flat list of 16 cells in row-major order, together
 * with the Compose screen that draws and drives it. Game2048 holds the current State2048 in
 * Compose state, loads it from SteveStore when built or starts a fresh board, and saves it back
 * under SAVE_KEY in the play scope after each change. A swipe on Board2048 is reduced to one
 * Move2048 and passed to move, which slides and merges each line, spawns a tile, checks for game
 * over, saves and reports to GamesAccount. Undo restores one earlier state, and Game2048Screen
 * picks a wide or tall layout around the board.
 */
package com.belsatra.stevesgames.games

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.ui.Haptics
import kotlin.random.Random
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.ui.AccountStatus
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.ConfirmDialog
import com.belsatra.stevesgames.ui.GameHeader
import com.belsatra.stevesgames.ui.MessageBanner
import com.belsatra.stevesgames.ui.SteveBackdrop
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.Txt
import kotlin.math.abs

/**
 * Every spawned tile's position and its 2-or-4 value are drawn from random.
 */
class Game2048(private val random: Random = Random.Default) {
    /**
     * Read once at construction, so loading, saving and recorded events all use the scope that was
     * active when this object was built.
     */
    val playScope = SteveStore.scope

    var state by mutableStateOf(State2048.blank())
        private set
    var message by mutableStateOf("Swipe anywhere on the board to move.")
    var canUndo by mutableStateOf(false)
        private set
    /**
     * Holds a single snapshot that each accepted move replaces and that undo and newGame clear, so
     * undo can only step back one move.
     */
    private var previous: State2048? = null

    init {
        // If a saved state loads and parses, it becomes the board, and for the "local" scope its
        // best score and highest tile seed the account metrics. If either step yields null, the
        // run branch starts a fresh two-tile board and saves it at once.
        SteveStore.loadJson(SAVE_KEY, playScope)?.let(State2048::from)?.let {
            state = it
            if (playScope == "local") {
                GamesAccount.seedLocal(
                    game = "2048",
                    metrics = mapOf("score" to it.best.toDouble(), "highestTile" to it.cells.max().toDouble()),
                )
            }
        } ?: run {
            spawn()
            spawn()
            save()
        }
    }

    fun newGame() {
        // Only best carries over to the new blank board.
        state = State2048.blank(best = state.best)
        previous = null
        canUndo = false
        spawn()
        spawn()
        save()
        message = "New board. Build toward 2048."
    }

    /**
     * Each of the four lines is read from its leading edge, stripped of zeros, then merged
     * pairwise from the front. For example, [2,2,2,0] moved LEFT gives [4,2,0,0] and adds 4, and
     * [2,2,4,4] gives [4,8,0,0] and adds 12. Skipping two indexes after a merge keeps a new tile
     * from merging again in the same move.
     */
    fun move(direction: Move2048) {
        // Swipes do nothing after game over until newGame or undo clears the flag.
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
        // A move that leaves the board unchanged is dropped before anything else happens: no
        // snapshot, spawn, save or record.
        if (next == state.cells) return
        previous = last
        canUndo = true
        // best is raised after score already includes this move's gain.
        state = last.copy(cells = next, score = last.score + scoreGain).let { it.copy(best = maxOf(it.best, it.score)) }
        // The won flag is checked, so the message and success haptic fire only the first time 2048
        // appears.
        if (next.max() >= 2048 && !state.won) {
            state = state.copy(won = true)
            message = "2048 reached. Keep going!"
            Haptics.success()
        }
        // The spawn comes before hasMoves so the check sees the new tile.
        spawn()
        if (!hasMoves()) {
            state = state.copy(gameOver = true)
            message = "No moves remain."
        } else if (scoreGain > 0 && !state.won) {
            message = "+$scoreGain points"
        }
        // A game over is reported only once. Undo carries the flag forward, so undoing a losing
        // move and losing again is not counted as a second completed game.
        val newlyGameOver = state.gameOver && state.completionReported != true
        if (newlyGameOver) state = state.copy(completionReported = true)
        save()
        // Every accepted move is recorded, but gamesPlayed and gamesWon are 1 only on the move
        // that first reports game over.
        GamesAccount.record(
            game = "2048",
            type = if (newlyGameOver) "game-completed" else "game-progress",
            metrics = mapOf(
                "gamesPlayed" to if (newlyGameOver) 1.0 else 0.0,
                "gamesWon" to if (newlyGameOver && state.won) 1.0 else 0.0,
                "score" to state.score.toDouble(),
                "highestTile" to state.cells.max().toDouble(),
            ),
            owner = playScope,
        )
    }

    fun undo() {
        val saved = previous ?: return
        // Restores the cells, score, best and won/gameOver flags from the snapshot, but keeps the
        // current completion flag.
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
            Move2048.DOWN -> (0 until 4).map { (3 - it) * 4 + line }
        }
    }

    private fun spawn() {
        // Picks uniformly among empty cells and places a 2 nine times in ten, otherwise a 4. A
        // full board is left unchanged.
        val empty = state.cells.indices.filter { state.cells[it] == 0 }
        if (empty.isEmpty()) return
        val cells = state.cells.toMutableList()
        cells[empty.random(random)] = if (random.nextDouble() < 0.9) 2 else 4
        state = state.copy(cells = cells)
    }

    /**
     * True if any cell is empty or any tile equals its right or lower neighbour. Checking only
     * those two directions still covers every adjacent pair once.
     */
    private fun hasMoves(): Boolean {
        val b = state.cells
        if (b.contains(0)) return true
        for (row in 0 until 4) for (col in 0 until 4) {
            val i = row * 4 + col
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

/**
 * Tiles of 1024 and up, and any other unlisted value, share the last gold colour.
 */
private fun tileColor(v: Int): Color = when (v) {
    0 -> Color.White.copy(alpha = 0.06f)
    2 -> Color(0.80f, 0.91f, 0.96f)
    4 -> Color(0.48f, 0.82f, 0.92f)
    8 -> Color(0.18f, 0.66f, 0.89f)
    16 -> Color(0.24f, 0.45f, 0.88f)
    32 -> Color(0.39f, 0.27f, 0.84f)
    64 -> Color(0.63f, 0.22f, 0.77f)
    128 -> Color(0.92f, 0.27f, 0.55f)
    256 -> Color(0.98f, 0.39f, 0.28f)
    512 -> Color(1.00f, 0.55f, 0.18f)
    else -> Color(1.00f, 0.72f, 0.10f)
}

@Composable
fun Game2048Screen(onExit: () -> Unit) {
    // remember keeps one game across recompositions, so its init load runs once per time this
    // screen enters composition.
    val game = remember { Game2048() }
    var confirmNew by remember { mutableStateOf(false) }
    val metrics = GamesAccount.metrics("2048")
    SteveBackdrop {
        Column(Modifier.fillMaxSize()) {
            GameHeader("2048", "Slide. Merge. Keep climbing.", "▦", onExit)
            BoxWithConstraints(Modifier.fillMaxSize().navigationBarsPadding()) {
                // The layout counts as wide when the width is more than 12% greater than the
                // height.
                val wide = maxWidth > maxHeight * 1.12f
                // Best shows the larger of the board's best and the account's score metric, so a
                // figure saved elsewhere can exceed the local one.
                @Composable fun scoreStrip() { Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { StatTile("Score", "%,d".format(game.state.score), Modifier.weight(1f), SteveColors.mint); StatTile("Best", "%,d".format(maxOf(game.state.best, (metrics["score"] ?: 0.0).toInt())), Modifier.weight(1f)) } }
                @Composable fun controls() { Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) { ArcadeButton("↶ Undo", Modifier.weight(1f), SteveColors.mint, enabled = game.canUndo) { game.undo() }; ArcadeButton("＋ New Game", Modifier.weight(1f), primary = true) { confirmNew = true } } }
                if (wide) {
                    // Leaves 310dp for the side column and a 20dp margin, with a floor of 160dp.
                    // For example, an 800x400dp area gives min(380, 490) = 380dp.
                    val boardSize = minOf(maxHeight - 20.dp, maxWidth - 310.dp).coerceAtLeast(160.dp)
                    Row(Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        Board2048(game, Modifier.size(boardSize))
                        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            scoreStrip()
                            StatTile("Highest tile", "%,d".format(maxOf(game.state.cells.max(), (metrics["highestTile"] ?: 0.0).toInt())), Modifier.fillMaxWidth(), Color.Cyan)
                            MessageBanner(
                                when {
                                    game.state.gameOver -> "Game over"
                                    game.state.won -> "2048 reached!"
                                    else -> "Keep climbing"
                                },
                                game.message
                            )
                            controls()
                            AccountStatus()
                        }
                    }
                } else {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        scoreStrip()
                        Board2048(game, Modifier.fillMaxWidth().aspectRatio(1f))
                        controls()
                        AccountStatus()
                    }
                }
            }
        }
    }
    if (confirmNew) ConfirmDialog("Start a new 2048 board?", "New Game", onConfirm = { game.newGame() }, onDismiss = { confirmNew = false })
}

@Composable
private fun Board2048(game: Game2048, modifier: Modifier) {
    BoxWithConstraints(
        modifier
            .background(Color.Black.copy(0.25f), RoundedCornerShape(24.dp))
            .border(BorderStroke(2.dp, SteveColors.gold.copy(0.5f)), RoundedCornerShape(24.dp))
            .pointerInput(Unit) {
                // sx and sy add up the whole drag from its start, so the direction is judged on
                // the total drag, not on the last step.
                var sx = 0f; var sy = 0f
                // Drags shorter than 24px on both axes are ignored
                detectDragGestures(onDragStart = { sx = 0f; sy = 0f }, onDrag = { c, d -> c.consume(); sx += d.x; sy += d.y }, onDragEnd = {
                    if (maxOf(abs(sx), abs(sy)) >= 24f) {
                        // The larger axis wins and ties go vertical. For example, sx = -40 and sy
                        // = 30 gives LEFT.
                        val dir = when {
                            abs(sx) > abs(sy) -> if (sx > 0f) Move2048.RIGHT else Move2048.LEFT
                            else -> if (sy > 0f) Move2048.DOWN else Move2048.UP
                        }
                        game.move(dir)
                        // The haptic fires for any long enough swipe, even when move rejects it.
                        Haptics.selection()
                    }
                })
            }
    ) {
        // Five gaps and four cells fill the shortest side. For 320dp, pad = max(6, 5.76) = 6dp and
        // cell = (320 - 30) / 4 = 72.5dp.
        val shortest = minOf(maxWidth, maxHeight)
        val pad = maxOf(6.dp, shortest * 0.018f)
        val cell = (shortest - pad * 5) / 4
        repeat(16) { i ->
            val v = game.state.cells[i]
            // Each of the 16 slots animates its own colour when its value changes.
            val bg by animateColorAsState(tileColor(v), label = "tile")
            Box(
                Modifier.offset(pad + (cell + pad) * (i % 4), pad + (cell + pad) * (i / 4)).size(cell)
                    .background(Brush.linearGradient(listOf(bg, bg.copy(alpha = bg.alpha * 0.78f))), RoundedCornerShape(maxOf(10.dp, cell * 0.12f)))
                    .border(BorderStroke(1.5.dp, Color.White.copy(alpha = if (v > 0) 0.35f else 0.08f)), RoundedCornerShape(maxOf(10.dp, cell * 0.12f))),
                contentAlignment = Alignment.Center
            ) {
                // The dp number of cell is reused as sp, scaled down for wider numbers with a
                // floor of 22. For cell 72.5, an 8 gets 34.8sp, while 1024 computes 21.0 and is
                // raised to 22sp.
                if (v > 0) Txt(
                    "%,d".format(v),
                    (cell.value * when { v < 100 -> 0.48f; v < 1000 -> 0.38f; else -> 0.29f }).coerceAtLeast(22f).sp,
                    if (v <= 4) Color(0.08f, 0.09f, 0.13f) else Color.White,
                    FontWeight.ExtraBold,
                    maxLines = 1
                )
            }
        }
        // The overlay covers the whole board on game over, and its Undo button lets the player
        // take back the losing move.
        if (game.state.gameOver) Column(
            Modifier.matchParentSize().background(Color.Black.copy(0.78f), RoundedCornerShape(24.dp)),
            verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Txt("Game Over", 36.sp, Color.White, FontWeight.ExtraBold)
            ArcadeButton("Try Again", Modifier.widthIn(max = 260.dp).fillMaxWidth(0.8f), primary = true) { game.newGame() }
            ArcadeButton("Undo Last Move", Modifier.widthIn(max = 260.dp).fillMaxWidth(0.8f), Color.Cyan, enabled = game.canUndo) { game.undo() }
        }
    }
}
