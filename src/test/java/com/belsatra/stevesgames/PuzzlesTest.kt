/*
 * Tests the path, binary and crowns puzzles in two ways: by driving the real board with touch
 * gestures, and by calling their models directly. For the UI tests, start opens a game by intent,
 * picks a board size in the options, starts a new puzzle and polls SteveStore until the save
 * appears under GamesAccount.scope. The solution is then read from that save and replayed on the
 * node tagged "board", and recorded checks the win message and the account metrics. For the model
 * tests, a hand-built puzzle is written as a save, a model is built to load it, and mark, trace,
 * hint and undo are checked against the saved values.
 */
package com.belsatra.stevesgames

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.games.CrownsModel
import com.belsatra.stevesgames.games.CrownsPuzzle
import com.belsatra.stevesgames.games.CrownsSave
import com.belsatra.stevesgames.games.LogicKind
import com.belsatra.stevesgames.games.LogicModel
import com.belsatra.stevesgames.games.LogicPuzzle
import com.belsatra.stevesgames.games.LogicSave
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class PuzzlesTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Coroutine scope handed to every model built in the model tests.
     */
    private val scope = CoroutineScope(Job())

    /** Opens the game, picks the side in the options, starts a puzzle and returns its first save. */
    private fun start(game: String, side: Int, key: String): JSONObject {
        ActivityScenario.launch<MainActivity>(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open", game))
        compose.onNodeWithText("⚙").performClick()
        compose.onNodeWithText("$side × $side").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("New Puzzle").performClick()
        // The save exists only once the new puzzle has been written, so this polls for up to 60
        // 000 ms until loadJson stops returning null.
        compose.waitUntil(60_000) { SteveStore.loadJson(key, GamesAccount.scope) != null }
        return SteveStore.loadJson(key, GamesAccount.scope)!!
    }

    /**
     * Centre of cell i in an n × n row-major grid: column i % n, row i / n, each shifted by half a
     * cell. For example, n = 4 and i = 6 on a 400 × 400 node gives column 2 and row 1, so (250,
     * 150).
     */
    private fun TouchInjectionScope.at(n: Int, i: Int) = Offset((i % n + .5f) * width / n, (i / n + .5f) * height / n)
    private fun board(input: TouchInjectionScope.() -> Unit) { compose.onNodeWithTag("board").performTouchInput(input) }
    /**
     * A missing metric counts as 0.0, so a fresh account's first solve still reads as exactly one
     * more.
     */
    private fun solvedCount(game: String) = GamesAccount.metrics(game)["puzzlesSolved"] ?: 0.0

    /**
     * Checks the win message, that puzzlesSolved rose by exactly one, and that a best time now
     * exists for this side length.
     */
    private fun recorded(game: String, side: Int, before: Double, message: String) {
        compose.onNodeWithText(message).assertExists()
        assertEquals(before + 1, solvedCount(game), 0.0)
        assertTrue("bestTime$side" in GamesAccount.metrics(game))
    }

    /** A model restored from a save written under the account's scope, unpaused. */
    private fun <M> restored(key: String, save: JSONObject, make: () -> M): M {
        // The store is initialised before writing, and make runs last so the new model reads the
        // save just written.
        SteveStore.init(ApplicationProvider.getApplicationContext())
        SteveStore.saveJson(save, key, GamesAccount.scope)
        return make()
    }

    @Test
    fun pathDrawnByOneDragIsSolvedAndRecorded() {
        // The save is 4 × 4, so solution lists all 16 cell indices in path order.
        val solution = LogicSave.from(start("path", 4, "path.save.v1")).puzzle.solution
        val before = solvedCount("path")
        // One continuous gesture: press on the first cell, move through each later cell in order,
        // then lift.
        board { down(at(4, solution[0])); solution.drop(1).forEach { moveTo(at(4, it)) }; up() }
        recorded("path", 4, before, "Brilliant! Solved without hints.")
    }

    @Test
    fun binaryFilledByTapsIsSolvedAndRecorded() {
        // Only cells that are still clear in the save are tapped; clue cells are left alone.
        val save = LogicSave.from(start("binary", 4, "binary.save.v1"))
        val before = solvedCount("binary")
        // A tap turns a clear square into a sun (0), a second into a moon (1).
        board { save.values.indices.filter { save.values[it] < 0 }.forEach { i -> repeat(save.puzzle.solution[i] + 1) { click(at(4, i)) } } }
        recorded("binary", 4, before, "Brilliant! Solved without hints.")
    }

    @Test
    fun crownsPlacedByLongPressAreSolvedAndRecorded() {
        val puzzle = CrownsSave.from(start("crowns", 6, CrownsModel.SAVE)).puzzle
        val before = solvedCount("crowns")
        // solution holds one column per row, so row * 6 + col is the cell index of that row's
        // crown.
        board { puzzle.solution.forEachIndexed { row, col -> longClick(at(6, row * 6 + col)) } }
        recorded("crowns", 6, before, "Perfectly crowned! No hints needed.")
    }

    @Test
    fun pathStartsAtOneFollowsTheNumbersAndStopsAtWalls() {
        // 1 at cell 0, 2 at cell 3, 3 at cell 12; a wall between cells 1 and 5.
        val snake = listOf(0, 1, 2, 3, 7, 6, 5, 4, 8, 9, 10, 11, 15, 14, 13, 12)
        // Board of side 4 with -1 for cells that have no number. snake sweeps row 0 left to right,
        // row 1 right to left, and so on, visiting all 16 cells and meeting 1, 2 and 3 in order.
        val p = LogicPuzzle(LogicKind.PATH, 4, 0, MutableList(16) { -1 }.apply { this[0] = 1; this[3] = 2; this[12] = 3 }, snake)
        p.walls += p.edge(1, 5)
        // Starts on the 1, steps down and around the wall, and reaches the 2 at cell 3.
        assertTrue(p.pathValid(listOf(0, 4, 5, 6, 2, 3)))
        // Rejected because it does not start on the cell holding 1.
        assertFalse(p.pathValid(listOf(1, 2)))
        // Rejected because 0 to 5 is a diagonal step.
        assertFalse(p.pathValid(listOf(0, 5)))
        // Rejected because 5 to 1 crosses the wall.
        assertFalse(p.pathValid(listOf(0, 4, 5, 1)))
        // Rejected because it reaches the 3 at cell 12 before the 2.
        assertFalse(p.pathValid(listOf(0, 4, 8, 12)))
        assertTrue(p.solved(snake))
        // Without its last cell the snake leaves cell 12 unvisited, so it does not count as
        // solved.
        assertFalse(p.solved(snake.dropLast(1)))

        val m = restored("path.save.v1", LogicSave(p, emptyList()).toJson()) { LogicModel(LogicKind.PATH, scope) }
        m.paused = false
        // Cell 5 is not the cell holding 1, so no path starts and the save stays empty.
        m.mark(5)
        assertEquals(emptyList<Int>(), m.saved!!.values)
        // A trace to 3 from the start fills in the cells along the row, giving [0, 1, 2, 3].
        m.mark(0); m.trace(3)
        assertEquals(listOf(0, 1, 2, 3), m.saved!!.values)
        // Tracing back onto a cell already on the path cuts the path after that cell.
        m.trace(1)
        assertEquals(listOf(0, 1), m.saved!!.values)
        // Undo restores the path as it stood before the cut.
        m.undo()
        assertEquals(listOf(0, 1, 2, 3), m.saved!!.values)
        // A hint drops the detour through 4 and shows the next step.
        m.trace(0); m.trace(4); m.hint()
        assertEquals(listOf(0, 1), m.saved!!.values)
        assertEquals(1, m.saved!!.hints)
    }

    @Test
    fun binaryFlagsRunsAndImbalanceAndKeepsClues() {
        // Reads row strings into a flat row-major list, with '.' as -1 and digits as 0 or 1.
        fun grid(vararg rows: String) = rows.joinToString("").map { if (it == '.') -1 else it - '0' }
        // The only clue is cell 15, fixed at 0, which matches the solution's last row "1010".
        val p = LogicPuzzle(LogicKind.BINARY, 4, 0, MutableList(16) { -1 }.apply { this[15] = 0 }, grid("0011", "1100", "0101", "1010"))
        // Three 0s in a row are flagged, and the empty fourth cell is not.
        assertEquals(setOf(0, 1, 2), p.binaryConflicts(grid("000.", "....", "....", "....")))
        // Three 1s in a row of four cannot balance, so all three are flagged even without a run of
        // three.
        assertEquals(setOf(0, 2, 3), p.binaryConflicts(grid("1.11", "....", "....", "....")))
        // A vertical run of three 1s flags cells 1, 5 and 9.
        assertEquals(setOf(1, 5, 9), p.binaryConflicts(grid(".1..", ".1..", ".1..", "....")))
        // Pairs of equal values are allowed, so nothing is flagged.
        assertEquals(emptySet<Int>(), p.binaryConflicts(grid("00..", "11..", "....", "....")))
        assertTrue(p.solved(p.solution))
        // Every cell is inverted, so rows and columns stay balanced with no run of three, yet
        // solved returns false; the grid also disagrees with the clue at cell 15.
        assertFalse(p.solved(grid("1100", "0011", "1010", "0101")))

        // The save's starting values are the clues, so cell 15 is 0 and all other cells are clear.
        val m = restored("binary.save.v1", LogicSave(p, p.clues.toList()).toJson()) { LogicModel(LogicKind.BINARY, scope) }
        m.paused = false
        // Marking the clue cell leaves it at 0.
        m.mark(15)
        assertEquals(0, m.saved!!.values[15])
        // Three taps on cell 1 cycle it from clear to 0, to 1, and back to clear.
        assertEquals(listOf(0, 1, -1), List(3) { m.mark(1); m.saved!!.values[1] })
        m.hint()
        // The hint fills cell 0 with its solution value 0 and leaves cell 1 clear.
        assertEquals(listOf(0, -1), m.saved!!.values.take(2))
        // Undo reverts only the hint, so cell 0 is clear again.
        m.undo()
        assertEquals(listOf(-1, -1), m.saved!!.values.take(2))
    }

    @Test
    fun crownsConflictAutoCrossAndHintFixesAWrongCrownFirst() {
        // Regions of two columns by three rows.
        val blocks = CrownsPuzzle(6, 0, List(36) { it % 6 / 2 + 3 * (it / 18) }, emptyList())
        // Cell 13 shares cell 0's region, 7 touches it diagonally, 30 shares its column and 4
        // shares its row; in each case both crowns are reported.
        for (other in listOf(13, 7, 30, 4)) assertEquals(setOf(0, other), blocks.conflicts(setOf(0, other)))
        // Cell 21 is in another row, column and region and does not touch cell 0, so there is no
        // conflict.
        assertEquals(emptySet<Int>(), blocks.conflicts(setOf(0, 21)))

        // Generation with seed 3 is asserted to succeed.
        val p = CrownsPuzzle.generate(6, 3L)!!
        assertTrue(p.solved(p.solution.mapIndexed { row, col -> row * 6 + col }.toSet()))
        val m = restored(CrownsModel.SAVE, CrownsSave(p, List(36) { 0 }).toJson()) { CrownsModel(scope) }
        m.paused = false
        val crown = p.solution[0]
        // A diagonal neighbour of the crown at row 0: row 1, one column to the left, or column 1
        // when the crown is in column 0. For example, crown 0 gives 7 and crown 3 gives 8.
        val touching = 6 + if (crown > 0) crown - 1 else 1
        m.mark(crown, true)
        // After one crown, its diagonal neighbour, the cell in its column on row 5 and a cell in
        // its row are all crossed out automatically.
        assertTrue(m.isAutoExcluded(touching) && m.isAutoExcluded(30 + crown) && m.isAutoExcluded((crown + 3) % 6))
        // From row 2 down, in another column and another region, so none of the crown's rules
        // reach it.
        val far = (12 until 36).first { it % 6 != crown && p.regions[it] != p.regions[crown] }
        assertFalse(m.isAutoExcluded(far) || m.isAutoExcluded(crown))
        // Turning auto-cross off clears the crosses that were already shown.
        m.updateAutoCross(false)
        assertFalse(m.isAutoExcluded(touching))

        // A crown on a touching cell makes both crowns conflicting.
        m.mark(touching, true)
        assertEquals(setOf(crown, touching), m.conflicts)
        // The first hint removes the wrong crown and adds nothing, and the second hint places a
        // crown.
        m.hint()
        assertEquals(setOf(crown), m.crowns)
        m.hint()
        assertEquals(2, m.crowns.size)
        // Undo reverts only the last hint, so the removal of the wrong crown stays.
        m.undo()
        assertEquals(setOf(crown), m.crowns)
    }
}
