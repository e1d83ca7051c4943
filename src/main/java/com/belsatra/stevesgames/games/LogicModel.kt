/*
 * Runs one logic puzzle session, either a path to trace through a grid or a sun and moon grid, and
 * keeps the current save in Compose state so the UI redraws when it changes. newPuzzle builds a
 * board off the main thread and replaces the save. mark, trace, undo and hint edit the values list
 * and keep earlier versions in a capped history. After mark and hint, finish checks for a solve
 * and reports it once. The save is read from SteveStore under a per-kind key at construction and
 * written back after edits, on pause, and on every fifth timer tick.
 */
package com.belsatra.stevesgames.games

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belsatra.stevesgames.core.GameFeedback
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SplitMix
import com.belsatra.stevesgames.core.SteveStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.math.min

class LogicModel(
    val kind: LogicKind,
    private val scope: CoroutineScope
) {
    val owner = GamesAccount.scope
    var saved by mutableStateOf<LogicSave?>(null)
        private set
    var generating by mutableStateOf(false)
        private set
    var paused by mutableStateOf(false)
    var message by mutableStateOf(
        if (kind == LogicKind.PATH) "Connect every square. Follow the numbers." else "Equal suns and moons. Never three in a row."
    )

    private val key = "${kind.id}.save.v1"
    private var job: Job? = null
    /**
     * Token for the latest generation request; newPuzzle and leave replace it so that a result
     * arriving late from an older request is dropped.
     */
    private var generation = UUID.randomUUID()
    private val feedback = GameFeedback()

    init {
        SteveStore.loadJson(key, owner)?.let { saved = runCatching { LogicSave.from(it) }.getOrNull() }
        // A restored unfinished game starts paused, while a finished or absent save does not.
        paused = saved?.completed == false
    }

    fun newPuzzle(size: Int) {
        job?.cancel()
        val token = UUID.randomUUID().also { generation = it }
        generating = true
        paused = true
        val seed = SplitMix.random().next()
        job = scope.launch {
            val puzzle = withContext(Dispatchers.Default) {
                // The lambda reports coroutine cancellation so generation can stop early; a null
                // result leads to the retry message below.
                LogicPuzzle.generate(kind, size, seed) { !isActive }
            }
            if (generation != token) return@launch
            generating = false
            if (puzzle == null) {
                message = "Please try creating a puzzle again."
                return@launch
            }
            // Binary values start as a copy of the clues, and path values start empty.
            saved = LogicSave(puzzle, if (kind == LogicKind.PATH) emptyList() else puzzle.clues.toList())
            paused = false
            message = if (kind == LogicKind.PATH) "Start at 1. Trace your way through." else "Tap a square: sun, moon, clear."
            persist()
        }
    }

    fun mark(i: Int) {
        val state = saved ?: return
        if (paused || generating || state.completed || i !in state.puzzle.clues.indices) return
        val old = state.values
        val next = if (kind == LogicKind.BINARY) {
            if (state.puzzle.clues[i] >= 0) return
            // Cells with a clue of zero or more are fixed. Free cells cycle -1 to 0, 0 to 1 and 1
            // back to -1, since for example ((1 + 2) % 3) - 1 is -1.
            old.toMutableList().apply { this[i] = ((this[i] + 2) % 3) - 1 }
        } else {
            val at = old.indexOf(i)
            // Tapping a cell already on the path cuts the path back to end at that cell; any other
            // cell is appended only if the longer path stays valid.
            if (at >= 0) old.take(at + 1) else {
                val candidate = old + i
                // The cell holding the largest clue may only be entered as the final step, when
                // the path covers all size * size cells.
                val endingAllowed = state.puzzle.clues[i] != state.puzzle.clues.max() || candidate.size == state.puzzle.size * state.puzzle.size
                if (state.puzzle.pathValid(candidate) && endingAllowed) candidate else return
            }
        }
        if (old == next) return
        // Keeps at most the 300 most recent snapshots for undo.
        saved = state.copy(values = next, history = (state.history + listOf(old)).takeLast(300))
        finish()
        persist()
    }

    fun undo() {
        val state = saved ?: return
        if (paused || state.completed || state.history.isEmpty()) return
        saved = state.copy(values = state.history.last(), history = state.history.dropLast(1))
        persist()
    }

    fun trace(i: Int) {
        val current = saved?.values?.lastOrNull()
        if (kind == LogicKind.PATH && saved != null && current != null && i !in saved!!.values) {
            val size = saved!!.puzzle.size
            if (i in saved!!.puzzle.clues.indices && (current / size == i / size || current % size == i % size)) {
                // Steps one cell at a time along a row or column toward i. With size 5 and current
                // 7, i = 9 gives a step of 1 and i = 17 gives a step of 5.
                val step = if (current / size == i / size) if (i > current) 1 else -1 else if (i > current) size else -size
                var next = current
                while (true) {
                    next += step
                    mark(next)
                    val after = saved ?: return
                    // Stops once the target is reached or once the path no longer ends at the cell
                    // just marked.
                    if (after.values.lastOrNull() != next || next == i) return
                }
            }
        } else mark(i)
    }

    fun hint() {
        val state = saved ?: return
        if (paused || state.completed) return
        val old = (state.history + listOf(state.values)).takeLast(300)
        val next = if (kind == LogicKind.BINARY) {
            val values = state.values.toMutableList()
            val wrong = values.indices.firstOrNull { values[it] != state.puzzle.solution[it] }
            wrong?.let { values[it] = state.puzzle.solution[it] }
            message = "One square revealed. Check its row and column."
            values
        } else {
            // Length of the prefix that matches the solution. With 3 correct steps the path
            // becomes the first 4 solution cells, and any wrong tail is dropped.
            val correct = state.values.zip(state.puzzle.solution).takeWhile { it.first == it.second }.size
            message = "The next step is revealed; any incorrect detour was removed."
            state.puzzle.solution.take(min(correct + 1, state.puzzle.solution.size))
        }
        saved = state.copy(values = next, history = old, hints = state.hints + 1)
        finish()
        persist()
    }

    fun tick() {
        val state = saved ?: return
        if (paused || generating || state.completed) return
        saved = state.copy(seconds = state.seconds + 1)
        // Writes only every fifth second, for example when the count goes from 4 to 5.
        if ((state.seconds + 1) % 5 == 0) persist()
    }

    fun pause() {
        paused = true
        persist()
    }

    fun leave() {
        job?.cancel()
        generation = UUID.randomUUID()
        generating = false
        pause()
    }

    fun persist() {
        saved?.let { SteveStore.saveJson(it.toJson(), key, owner) }
    }

    private fun finish() {
        val state = saved ?: return
        // Acts only on the change to completed, so feedback and the record call happen once per
        // puzzle.
        if (!state.completed && state.puzzle.solved(state.values)) {
            saved = state.copy(completed = true)
            persist()
            message = if (state.hints == 0) "Brilliant! Solved without hints." else "Beautifully solved! Ready for another?"
            feedback.play(2, false, true)
            // Seconds are capped at 86,400. A best time, keyed by board size, is added only for
            // solves without hints.
            GamesAccount.record(kind.id, "puzzle-completed", mapOf(
                "puzzlesSolved" to 1.0,
                "unassistedSolves" to if (state.hints == 0) 1.0 else 0.0,
                "totalHints" to state.hints.toDouble(),
                "totalSeconds" to min(state.seconds, 86_400).toDouble(),
                "largestBoard" to state.puzzle.size.toDouble()
            ) + if (state.hints == 0) mapOf("bestTime${state.puzzle.size}" to min(state.seconds, 86_400).toDouble()) else emptyMap(), eventId = state.eventID, owner = owner)
        }
    }
}
