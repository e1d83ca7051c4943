/*
 * Holds the state of one Crowns game: it loads any saved game for the current account when
 * created, builds new puzzles off the main thread, records marks with an undo history, gives
 * hints, counts play time and reports a finished puzzle to GamesAccount. Each new puzzle request
 * replaces the generation token, so a late result from an older request is dropped. Nearly every
 * change ends in persist, which writes the whole save as JSON under SAVE for the owner.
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

class CrownsModel(private val scope: CoroutineScope) {
    val owner = GamesAccount.scope
    var saved by mutableStateOf<CrownsSave?>(null); private set
    var generating by mutableStateOf(false); private set
    var message by mutableStateOf("One crown in every row, column and region. Crowns cannot touch.")
    var paused by mutableStateOf(false)
    var autoCross by mutableStateOf(SteveStore.loadString("crowns.autoCross", owner)?.toBooleanStrictOrNull() ?: true); private set
    private var job: Job? = null
    private var generation = UUID.randomUUID()
    private val feedback = GameFeedback()
    /**
     * A save that fails to parse is discarded, and an unfinished game starts paused.
     */
    init { saved = SteveStore.loadJson(SAVE, owner)?.let { runCatching { CrownsSave.from(it) }.getOrNull() }; paused = saved?.completed == false }
    fun updateAutoCross(v: Boolean) { autoCross = v; SteveStore.saveString(v.toString(), "crowns.autoCross", owner) }
    /**
     * Crowns are the indices whose mark is 2.
     */
    val crowns get() = saved?.marks?.indices?.filter { saved!!.marks[it] == 2 }?.toSet() ?: emptySet()
    val conflicts get() = saved?.puzzle?.conflicts(crowns) ?: emptySet()
    fun newPuzzle(size: Int) {
        job?.cancel(); val token = UUID.randomUUID(); generation = token
        generating = true; paused = true; message = "Creating a unique $size × $size puzzle…"
        val seed = SplitMix.random().next()
        job = scope.launch {
            val puzzle = withContext(Dispatchers.Default) {
                // The generator gets a cancellation check and may return null.
                CrownsPuzzle.generate(size, seed) { !isActive }
            }
            // A result arriving after a newer request or cancelGeneration is ignored.
            if (token != generation) return@launch
            generating = false
            if (puzzle == null) { message = "Couldn’t create a puzzle. Please try New Puzzle again."; return@launch }
            saved = CrownsSave(puzzle, MutableList(size * size) { 0 })
            paused = false; message = "Tap to exclude. Tap again to crown. Hold to crown directly."; persist()
        }
    }
    // Marks cycle 0 (empty) -> 1 (excluded) -> 2 (crown); a direct crown toggles between 0 and 2.
    fun mark(index: Int, crown: Boolean = false) {
        val current = saved ?: return
        if (current.completed || paused || generating || index !in current.marks.indices) return
        // Up to 200 snapshots are kept, each taken before its move.
        val history = (current.history + listOf(current.marks)).takeLast(200)
        val next = current.marks.toMutableList()
        // A plain tap on an excluded square (1) gives 2; a direct crown on an excluded square
        // gives 2, and on a crown gives 0.
        next[index] = if (crown) if (next[index] == 2) 0 else 2 else (next[index] + 1) % 3
        if (next[index] == 2) feedback.play(0, false, true)
        saved = current.copy(marks = next, history = history)
        finishIfSolved(); persist()
    }
    fun isAutoExcluded(i: Int): Boolean {
        val current = saved ?: return false
        // Only empty squares can be shown as auto-excluded, and only while autoCross is on.
        if (!autoCross || current.marks[i] != 0) return false
        val size = current.puzzle.size
        return crowns.any { crown ->
            val row = crown / size; val col = crown % size; val sr = i / size; val sc = i % size
            // A square is ruled out when it shares a row, column or region with a crown or touches
            // one, diagonals included. On a size-5 board, crown 7 (row 1, col 2) rules out 13 (row
            // 2, col 3).
            row == sr || col == sc || current.puzzle.regions[crown] == current.puzzle.regions[i] ||
                kotlin.math.abs(row - sr) <= 1 && kotlin.math.abs(col - sc) <= 1
        }
    }
    fun undo() { val s = saved ?: return; if (s.completed || paused || s.history.isEmpty()) return
        // Undo restores the newest snapshot and drops it from the history.
        saved = s.copy(marks = s.history.last(), history = s.history.dropLast(1)); persist() }
    fun hint() {
        val current = saved ?: return
        if (current.completed || paused) return
        val next = current.marks.toMutableList()
        val history = (current.history + listOf(current.marks)).takeLast(200)
        // The solution gives one column per row, so on a size-6 board, column 4 in row 2 becomes
        // index 16.
        val solution = current.puzzle.solution.mapIndexed { row, col -> row * current.puzzle.size + col }.toSet()
        val wrong = next.indices.firstOrNull { next[it] == 2 && it !in solution }
        // A wrong crown is cleared before anything is revealed; otherwise the lowest-index missing
        // crown is placed.
        if (wrong != null) { next[wrong] = 0; message = "That crown prevented a solution. Try a different square in that region." }
        else (solution - next.indices.filter { next[it] == 2 }.toSet()).sorted().firstOrNull()?.let { correct ->
            next[correct] = 2; message = "A crown revealed. Use its row, column and region to rule out other squares."
        }
        // The hint count rises even when neither branch changed a mark.
        saved = current.copy(marks = next, history = history, hints = current.hints + 1)
        finishIfSolved(); persist()
    }
    /**
     * The save is written every fifth second, for example at 5 and 10.
     */
    fun tick() { val s = saved ?: return; if (!paused && !generating && !s.completed) { saved = s.copy(seconds = s.seconds + 1); if (s.seconds + 1 >= 5 && (s.seconds + 1) % 5 == 0) persist() } }
    fun pause() { paused = true; persist() }
    fun cancelGeneration() { job?.cancel(); generation = UUID.randomUUID(); generating = false; pause() }
    fun persist() { saved?.let { SteveStore.saveJson(it.toJson(), SAVE, owner) } }
    private fun finishIfSolved() {
        val current = saved ?: return
        if (current.completed || !current.puzzle.solved(crowns)) return
        // The completed flag is set first, so a later call stops at the check above.
        saved = current.copy(completed = true); feedback.play(2, false, true)
        message = if (current.hints == 0) "Perfectly crowned! No hints needed." else "Kingdom complete! Beautifully done."; persist()
        val metrics = hashMapOf(
            "puzzlesSolved" to 1.0, "unassistedSolves" to if (current.hints == 0) 1.0 else 0.0,
            "totalHints" to current.hints.toDouble(), "totalSeconds" to minOf(current.seconds, 86_400).toDouble(),
            "largestBoard" to current.puzzle.size.toDouble()
        )
        // Best time is recorded per board size and only for solves without hints.
        if (current.hints == 0) metrics["bestTime${current.puzzle.size}"] = minOf(current.seconds, 86_400).toDouble()
        GamesAccount.record("crowns", "puzzle-completed", metrics, eventId = current.eventID, owner = owner)
    }
    companion object { const val SAVE = "crowns.save.v1" }
}
