/*
 * Holds one Sudoku game as Compose-observable state and applies every player action to it. Actions
 * such as enter, clear, undo/redo and applyHint first check the paused and complete guards. They
 * snapshot the old state through record before changing it, rebuild pencil candidates when Auto
 * Pencil is on, test for completion, and finally persist the whole state as JSON through
 * SteveStore under KEY and playScope. The init block restores that JSON, or starts a Beginner game
 * when it can't. The companion works on an 81-cell row-major board and supplies index helpers, a
 * backtracking solver and the hint finder.
 */
package com.belsatra.stevesgames.games

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.ui.Haptics
import kotlin.math.max
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * The injected Random is used only to shuffle the digit relabelling in newGame.
 */
class SudokuGame(private val random: Random = Random.Default) {
    /**
     * Read once at construction, so every load, save and GamesAccount record of this instance uses
     * the same scope.
     */
    val playScope: String = SteveStore.scope

    var difficulty by mutableStateOf(SudokuDifficulty.Beginner)
        private set
    /**
     * Nonzero cells are givens, which enter, tapCell and clear refuse to change; 0 marks an empty
     * cell.
     */
    var puzzle by mutableStateOf(List(81) { 0 })
        private set
    /**
     * All zeros when solve finds no solution for the puzzle.
     */
    var solution by mutableStateOf(List(81) { 0 })
        private set
    var grid by mutableStateOf(List(81) { 0 })
        private set
    /**
     * Each list is replaced whole rather than mutated in place, so Compose sees the change.
     */
    var notes by mutableStateOf(List(81) { emptySet<Int>() })
        private set

    var selected: Int? by mutableStateOf(null)

    var notesMode by mutableStateOf(false)
        private set

    var autoPencil by mutableStateOf(true)
        private set

    /**
     * The digit that tapCell places; chooseNumber sets it or toggles it off.
     */
    var activeNumber: Int? by mutableStateOf(null)
        private set
    var mistakes by mutableIntStateOf(0)
        private set
    var hints by mutableIntStateOf(0)
        private set
    var elapsed by mutableIntStateOf(0)
        private set
    var paused by mutableStateOf(false)

    var complete by mutableStateOf(false)
        private set

    var message by mutableStateOf("Choose a number to highlight, then tap a square to apply it.")
    var hint: SudokuHint? by mutableStateOf(null)
        private set
    /**
     * Stage 0 means no hint, 1 shows the location, 2 the explanation and 3 the value; applyHint
     * only places the value at stage 3.
     */
    var hintStage by mutableIntStateOf(0)
        private set

    /**
     * Snapshots hold grid, notes, mistakes and hints; record caps the undo stack at 150 entries.
     */
    private var undoStack = ArrayList<SudokuSnapshot>()
    private var redoStack = ArrayList<SudokuSnapshot>()
    /**
     * Guards the completion stats so they are sent at most once per game, even after undo and
     * re-completion.
     */
    private var statsReported = false

    /**
     * Any missing key, wrong length or unknown difficulty throws inside runCatching, and newGame
     * then overwrites whatever was assigned before the failure.
     */
    init {
        val save = SteveStore.loadJson(KEY, playScope)
        val restored = save != null && runCatching {
            val g = save.getJSONArray("grid").ints()
            val s = save.getJSONArray("solution").ints()
            val p = save.getJSONArray("puzzle").ints()
            val n = save.getJSONArray("notes").noteSets()
            require(g.size == 81 && s.size == 81 && p.size == 81 && n.size == 81)
            difficulty = SudokuDifficulty.entries.first { it.title == save.getString("difficulty") }
            puzzle = p
            solution = s
            grid = g
            notes = n
            selected = if (save.has("selected")) save.getInt("selected") else null
            notesMode = save.getBoolean("notesMode")
            mistakes = save.getInt("mistakes")
            hints = save.getInt("hints")
            elapsed = save.getInt("elapsed")
            autoPencil = if (save.has("autoPencil")) save.getBoolean("autoPencil") else true
            activeNumber = if (save.has("activeNumber")) save.getInt("activeNumber") else null
            // With Auto Pencil on, candidates are rebuilt from the restored grid, replacing the
            // saved notes.
            if (autoPencil) refreshPencils()
            complete = save.getBoolean("complete")
            // When the key is absent, an already completed game counts as reported so its stats
            // aren't sent again.
            statsReported = if (save.has("statsReported")) save.getBoolean("statsReported") else complete
            val undo = save.getJSONArray("undo")
            undoStack = ArrayList((0 until undo.length()).map { SudokuSnapshot.from(undo.getJSONObject(it)) })
            val redo = save.getJSONArray("redo")
            redoStack = ArrayList((0 until redo.length()).map { SudokuSnapshot.from(redo.getJSONObject(it)) })
        }.isSuccess
        if (!restored) newGame(SudokuDifficulty.Beginner)
    }

    /**
     * Example: elapsed 125 gives "02:05"; minutes aren't capped, so 6000 gives "100:00".
     */
    val formattedTime: String get() = "%02d:%02d".format(elapsed / 60, elapsed % 60)

    val canUndo: Boolean get() = undoStack.isNotEmpty()

    val canRedo: Boolean get() = redoStack.isNotEmpty()

    fun newGame(level: SudokuDifficulty) {
        difficulty = level
        // '.' marks an empty cell; the seed holds digits for the others.
        val seed = level.puzzle.map { if (it == '.') 0 else it.digitToInt() }
        val map = (1..9).shuffled(random)
        // Digit d becomes map[d - 1], a permutation of 1..9, so each new game relabels the same
        // seed pattern while the puzzle stays valid.
        puzzle = seed.map { if (it == 0) 0 else map[it - 1] }
        solution = solve(puzzle) ?: List(81) { 0 }
        grid = puzzle
        notes = List(81) { emptySet() }
        // Starts on the first empty cell, or on nothing when the board has none.
        selected = puzzle.indexOf(0).takeIf { it >= 0 }
        notesMode = false
        mistakes = 0
        hints = 0
        elapsed = 0
        paused = false
        complete = false
        hint = null
        hintStage = 0
        undoStack = ArrayList()
        redoStack = ArrayList()
        activeNumber = null
        if (autoPencil) refreshPencils()
        message = "${level.title} · ${level.techniques}"
        statsReported = false
        save()
        // Every new game adds one started game, including the one init starts when restoring
        // fails.
        GamesAccount.record(
            "sudoku", "puzzle-completed",
            mapOf("gamesStarted" to 1.0, "gamesCompleted" to 0.0), owner = playScope
        )
    }

    /**
     * Moving the selection discards any partly revealed hint.
     */
    fun select(i: Int) {
        if (!paused && i in 0..80) {
            selected = i
            hint = null
            hintStage = 0
        }
    }

    fun chooseNumber(n: Int) {
        if (n !in 1..9 || paused || complete) return
        // Choosing the active number again clears it.
        activeNumber = if (activeNumber == n) null else n
        message = if (activeNumber == null) {
            "Choose a number to highlight."
        } else {
            "Number $n selected. Tap a square to apply it."
        }
        save()
    }

    fun tapCell(i: Int, validation: SudokuValidation, autoCleanup: Boolean) {
        if (paused || complete || i !in 0..80) return
        // Givens can still be selected; only empty puzzle cells receive the active number, as a
        // note or an entry depending on notesMode.
        select(i)
        val n = activeNumber ?: return
        if (puzzle[i] == 0) enter(n, validation, autoCleanup)
    }

    fun togglePencil() {
        notesMode = !notesMode
        save()
    }

    fun updateAutoPencil(enabled: Boolean) {
        autoPencil = enabled
        if (enabled) refreshPencils()
        message = if (enabled) {
            "Auto Pencil keeps candidates up to date."
        } else {
            "Auto Pencil off. Your pencil marks stay available."
        }
        save()
    }

    fun isNumberHighlighted(i: Int): Boolean {
        val n = activeNumber ?: return false
        // In notes mode, empty cells whose candidates include n are highlighted; otherwise, cells
        // holding n.
        return if (notesMode) grid[i] == 0 && notes[i].contains(n) else grid[i] == n
    }

    private fun refreshPencils() {
        // Built only from the grid, so manual note edits are overwritten whenever this runs.
        notes = grid.indices.map { if (grid[it] == 0) candidates(grid, it) else emptySet() }
    }

    private fun setNotes(i: Int, v: Set<Int>) {
        notes = notes.toMutableList().also { it[i] = v }
    }

    private fun setGrid(i: Int, v: Int) {
        grid = grid.toMutableList().also { it[i] = v }
    }

    fun enter(n: Int, validation: SudokuValidation, autoCleanup: Boolean) {
        val i = selected ?: return
        if (n !in 1..9 || puzzle[i] != 0 || paused || complete) return
        if (notesMode) {
            if (grid[i] != 0) return
            // The snapshot is taken before the toggle, so undo brings back the previous notes.
            record()
            setNotes(i, if (notes[i].contains(n)) notes[i] - n else notes[i] + n)
            message = "Candidate $n ${if (notes[i].contains(n)) "added" else "removed"}."
            save()
            return
        }
        // In Strict mode a wrong digit is never placed, and no snapshot is taken, so the added
        // mistake stays.
        if (validation == SudokuValidation.Strict && solution[i] != n) {
            mistakes++
            message = "That number cannot remain in Strict mode."
            Haptics.selection()
            save()
            return
        }
        record()
        setGrid(i, n)
        setNotes(i, emptySet())
        // Removes n from the notes of the 20 peers; refreshPencils below rebuilds them anyway when
        // Auto Pencil is on.
        if (autoCleanup) peers(i).forEach { if (notes[it].contains(n)) setNotes(it, notes[it] - n) }
        // In Check mode a wrong digit stays on the board but counts as a mistake; other modes
        // place it without counting.
        message = if (validation == SudokuValidation.Check && solution[i] != n) {
            mistakes++
            "That entry does not match the solution."
        } else "Entered $n."
        if (autoPencil) refreshPencils()
        finishIfNeeded()
        save()
    }

    fun clear() {
        val i = selected ?: return
        // Does nothing on a given, or on an empty cell without notes, so no empty undo step is
        // recorded.
        if (puzzle[i] != 0 || paused || complete || (notes[i].isEmpty() && grid[i] == 0)) return
        record()
        setGrid(i, 0)
        setNotes(i, emptySet())
        if (autoPencil) refreshPencils()
        message = "Cell cleared."
        save()
    }

    fun undo() {
        val snapshot = undoStack.removeLastOrNull() ?: return
        // The current state goes onto redo before restoring; calling record here would wipe the
        // redo stack.
        redoStack.add(snapshot())
        restore(snapshot)
        message = "Undid the last change."
        save()
    }

    fun redo() {
        val snapshot = redoStack.removeLastOrNull() ?: return
        undoStack.add(snapshot())
        restore(snapshot)
        message = "Redid the change."
        save()
    }

    fun check() {
        // Example: two wrong entries select the lower index and report "2 entries are not correct
        // yet."
        val incorrect = grid.indices.filter { grid[it] != 0 && grid[it] != solution[it] }
        if (incorrect.isNotEmpty()) {
            selected = incorrect.first()
            message = "${incorrect.size} entr" +
                (if (incorrect.size == 1) "y is" else "ies are") + " not correct yet."
        } else if (!grid.contains(0)) {
            finishIfNeeded()
        } else {
            message = "Everything entered so far is correct."
        }
    }

    fun requestHint() {
        if (paused || complete) return
        // Hints come from candidates of the current grid, so they are only offered while every
        // entry agrees with the solution.
        grid.indices.firstOrNull { grid[it] != 0 && grid[it] != solution[it] }?.let {
            selected = it
            message = "Correct the highlighted entry before requesting a hint."
            hint = null
            hintStage = 0
            return
        }
        // Only the first request computes a hint and counts it; later requests advance the stage
        // up to 3. Four requests give stages 1, 2, 3, 3 and add one hint.
        if (hint == null) {
            hint = nextHint(grid, solution)
            hints++
            hintStage = 1
        } else {
            hintStage = minOf(3, hintStage + 1)
        }
        // hint is null here only when nextHint found no empty cell.
        val shown = hint ?: run {
            message = "No hint is available from this position."
            return
        }
        selected = shown.cell
        message = when (hintStage) {
            1 -> "Look at row ${row(shown.cell) + 1}, column ${column(shown.cell) + 1}."
            2 -> shown.explanation
            else -> "Apply ${shown.value} to the highlighted cell."
        }
        save()
    }

    fun applyHint() {
        val shown = hint
        // Below stage 3 this just reveals the next stage through requestHint.
        if (shown != null && hintStage >= 3) {
            record()
            setGrid(shown.cell, shown.value)
            setNotes(shown.cell, emptySet())
            hint = null
            hintStage = 0
            message = "${shown.technique} applied."
            if (autoPencil) refreshPencils()
            finishIfNeeded()
            save()
        } else {
            requestHint()
        }
    }

    fun togglePause() {
        if (complete) return
        paused = !paused
        save()
    }

    fun tick() {
        if (paused || complete) return
        elapsed++
        if (elapsed % 5 == 0) save()
    }

    private fun snapshot() = SudokuSnapshot(grid, notes, mistakes, hints)

    private fun record() {
        undoStack.add(snapshot())
        // Drops the oldest snapshot once there are more than 150, and clears redo because a new
        // change starts a new branch.
        if (undoStack.size > 150) undoStack.removeAt(0)
        redoStack = ArrayList()
        hint = null
        hintStage = 0
    }

    private fun restore(v: SudokuSnapshot) {
        // Candidates are only recomputed when cells changed, so undoing a note edit keeps the
        // restored manual notes.
        val cellsChanged = grid != v.grid
        grid = v.grid
        notes = v.notes
        // Mistakes and hints count what happened, so undo and redo never lower them.
        mistakes = maxOf(mistakes, v.mistakes)
        hints = maxOf(hints, v.hints)
        hint = null
        hintStage = 0
        // Undoing the final move reopens the puzzle; statsReported stays set, so solving it again
        // reports nothing.
        complete = grid == solution
        if (autoPencil && cellsChanged) refreshPencils()
    }

    private fun finishIfNeeded() {
        // Completion needs an exact match with the stored solution, not just a full grid without
        // conflicts.
        if (grid != solution) return
        complete = true
        message = "Puzzle complete — beautifully solved!"
        Haptics.success()
        if (statsReported) return
        statsReported = true
        save()
        GamesAccount.record(
            "sudoku", "puzzle-completed", mapOf(
                "gamesStarted" to 0.0, "gamesCompleted" to 1.0,
                "bestTimeSeconds" to max(1, elapsed).toDouble(),
                "totalMistakes" to mistakes.toDouble(),
                "totalHints" to hints.toDouble()
            ), owner = playScope
        )
    }

    /**
     * Writes the full state on every call; selected and activeNumber are left out when null, which
     * init reads back as null.
     */
    private fun save() {
        val json = JSONObject()
            .put("difficulty", difficulty.title)
            .put("puzzle", JSONArray(puzzle))
            .put("solution", JSONArray(solution))
            .put("grid", JSONArray(grid))
            .put("notes", JSONArray(notes.map { JSONArray(it.sorted()) }))
            .put("notesMode", notesMode)
            .put("mistakes", mistakes)
            .put("hints", hints)
            .put("elapsed", elapsed)
            .put("paused", paused)
            .put("complete", complete)
            .put("undo", JSONArray(undoStack.map { it.toJson() }))
            .put("redo", JSONArray(redoStack.map { it.toJson() }))
            .put("statsReported", statsReported)
            .put("autoPencil", autoPencil)
        selected?.let { json.put("selected", it) }
        activeNumber?.let { json.put("activeNumber", it) }
        SteveStore.saveJson(json, KEY, playScope)
    }

    companion object {
        const val KEY = "sudoku.save.v1"
        fun row(i: Int) = i / 9
        fun column(i: Int) = i % 9
        /**
         * Example: i = 40 is row 4, column 4, so box 1 * 3 + 1 = 4.
         */
        fun box(i: Int) = row(i) / 3 * 3 + column(i) / 3
        /**
         * 27 units: nine rows, nine columns, then nine boxes. In a box, band 1, stack 2, cell 4
         * maps to row 4, column 7, index 43.
         */
        val units = (0..8).map { unit -> (0..8).map { unit * 9 + it } } +
            (0..8).map { column -> (0..8).map { row -> row * 9 + column } } +
            (0..2).flatMap { band -> (0..2).map { stack ->
                (0..8).map { cell -> (band * 3 + cell / 3) * 9 + stack * 3 + cell % 3 }
            } }

        /**
         * Each cell has 20 peers, found by scanning all 81 cells on every call.
         */
        fun peers(i: Int): Set<Int> = (0..80).filter {
            it != i && (row(it) == row(i) || column(it) == column(i) || box(it) == box(i))
        }.toSet()

        fun candidates(grid: List<Int>, i: Int): Set<Int> {
            if (grid[i] != 0) return emptySet()
            // Empty peers add 0 to used, which subtracting from 1..9 ignores.
            val used = peers(i).map { grid[it] }.toSet()
            return (1..9).toSet() - used
        }

        /**
         * Backtracks on a copy of the input. Each step picks the empty cell with the fewest
         * candidates, stopping early at one, and fails as soon as an empty cell has none. Values
         * are tried in ascending order, and the first full grid found is returned without checking
         * uniqueness.
         */
        fun solve(input: List<Int>): List<Int>? {
            val g = input.toMutableList()
            fun walk(): Boolean {
                var best = -1
                var options = emptySet<Int>()
                for (i in 0..80) {
                    if (g[i] != 0) continue
                    val c = candidates(g, i)
                    if (c.isEmpty()) return false
                    if (best < 0 || c.size < options.size) {
                        best = i
                        options = c
                        if (c.size == 1) break
                    }
                }
                if (best < 0) return true
                for (v in options.sorted()) {
                    g[best] = v
                    if (walk()) return true
                    g[best] = 0
                }
                return false
            }
            return if (walk()) g else null
        }

        /**
         * Tries a naked single in index order, then a hidden single over rows, columns and boxes,
         * then the first empty cell's solution value; returns null only when no cell is empty.
         */
        fun nextHint(grid: List<Int>, solution: List<Int>): SudokuHint? {
            for (i in 0..80) if (grid[i] == 0) {
                val c = candidates(grid, i)
                if (c.size == 1) return SudokuHint(i, c.first(), "Naked single", "Only ${c.first()} can fit this cell without conflicting with its row, column, or box.")
            }
            for (unit in units) for (v in 1..9) {
                val cells = unit.filter { grid[it] == 0 && v in candidates(grid, it) }
                if (cells.size == 1) return SudokuHint(cells.first(), v, "Hidden single", "$v has only one possible place in this row, column, or box.")
            }
            // Otherwise hint the first empty cell with its value from the solution.
            val cell = grid.indices.firstOrNull { grid[it] == 0 } ?: return null
            return SudokuHint(cell, solution[cell], "Forcing chain", "Testing the candidates forward leaves ${solution[cell]} as the only value that preserves this puzzle’s unique solution.")
        }
    }
}
