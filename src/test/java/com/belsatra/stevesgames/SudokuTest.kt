/*
 * Checks Sudoku through the real screen, its fixed seed puzzles and the game model. Before each
 * test, the store and the games account are started fresh. The screen test reads the saved puzzle
 * and solution, then solves the puzzle by clicking the nodes themselves. The seed test proves that
 * each difficulty has exactly one solution. The model tests use a game seeded with Random(5),
 * where the first empty cell is selected, to cover the validation modes and the staged hints.
 */
package com.belsatra.stevesgames

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.games.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.random.Random

/** Sudoku through its screen, its seeds, and the game's validation and hint rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class SudokuTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun fresh() { SteveStore.init(ApplicationProvider.getApplicationContext()); GamesAccount.start() }

    /**
     * Reads one integer array from the saved game's JSON.
     */
    private fun ints(key: String) = SteveStore.loadJson(SudokuGame.KEY)!!.getJSONArray(key).ints()
    /**
     * Matches by semantics node id, so squares and digit buttons that show the same text stay
     * distinct.
     */
    private fun click(node: SemanticsNode) = rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id }).performClick()

    @Test fun screenPlaysAPuzzleToTheEndAndRecordsIt() {
        ActivityScenario.launch<MainActivity>(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open", "sudoku"))
        rule.waitForIdle()
        val puzzle = ints("puzzle"); val solution = ints("solution")
        // The 81 squares are the clickable nodes that share one size.
        val squares = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().groupBy { it.size }.values.first { it.size == 81 }
        for (n in 1..9) {
            // The digit button is the clickable with text n whose size differs from a square,
            // because squares can show the same digit.
            click(rule.onAllNodes(hasClickAction() and hasText("$n")).fetchSemanticsNodes().first { it.size != squares[0].size })
            // With digit n chosen, every empty square whose solution is n is clicked.
            squares.indices.filter { puzzle[it] == 0 && solution[it] == n }.forEach { click(squares[it]) }
            // The last entry of 1 is undone and redone.
            if (n == 1) { rule.onNodeWithText("↶ Undo").performClick(); rule.onNodeWithText("↷ Redo").performClick() }
        }
        rule.onNodeWithText("Puzzle Complete").assertExists()
        // A game played to the end counts once as started and once as completed.
        assertEquals(1.0, GamesAccount.metrics("sudoku")["gamesCompleted"])
        assertEquals(1.0, GamesAccount.metrics("sudoku")["gamesStarted"])
    }

    @Test fun everySeedHasExactlyOneSolution() {
        assertEquals(6, SudokuDifficulty.entries.map { it.title }.toSet().size)
        for (level in SudokuDifficulty.entries) {
            // '.' marks an empty square and is read as 0.
            val seed = level.puzzle.map { if (it == '.') 0 else it.digitToInt() }
            assertEquals(81, level.puzzle.length)
            val solution = SudokuGame.solve(seed)!!
            // Any second solution differs somewhere, so fixing each other value must fail.
            for (i in 0..80) if (seed[i] == 0) for (v in SudokuGame.candidates(seed, i) - solution[i]) {
                assertNull("${level.title} $i=$v", SudokuGame.solve(seed.toMutableList().also { it[i] = v }))
            }
        }
    }

    private fun game() = SudokuGame(Random(5)).also { g -> g.select(g.puzzle.indexOf(0)) }

    @Test fun validationModesTreatAWrongEntryDifferently() {
        // solution % 9 + 1 is always in 1..9 and never equals the solution, for example 9 gives 1
        // and 4 gives 5.
        val g = game(); val i = g.selected!!; val wrong = g.solution[i] % 9 + 1
        // Strict rejects the entry, counts a mistake and leaves nothing to undo.
        g.enter(wrong, SudokuValidation.Strict, true)
        assertEquals(listOf(0, 1), listOf(g.grid[i], g.mistakes)); assertFalse(g.canUndo)
        // Check keeps the wrong digit and counts a second mistake.
        g.enter(wrong, SudokuValidation.Check, true)
        assertEquals(listOf(wrong, 2), listOf(g.grid[i], g.mistakes))
        assertEquals("That entry does not match the solution.", g.message)
        // check() counts the entries that still disagree with the solution.
        g.check()
        assertEquals("1 entry is not correct yet.", g.message)
        g.undo()
        // After the undo, Relaxed keeps the wrong digit without counting another mistake.
        g.enter(wrong, SudokuValidation.Relaxed, true)
        assertEquals(listOf(wrong, 2), listOf(g.grid[i], g.mistakes))
        // No hint is given while a wrong entry stands.
        g.requestHint()
        assertEquals("Correct the highlighted entry before requesting a hint.", g.message)
        assertEquals(0, g.hints)
    }

    @Test fun hintsRevealPlaceThenReasonThenValue() {
        val g = game()
        // The first hint only selects a cell and names its row and column.
        g.requestHint()
        val cell = g.selected!!
        assertEquals("Look at row ${cell / 9 + 1}, column ${cell % 9 + 1}.", g.message)
        // The second stage shows the hint's explanation.
        g.requestHint()
        assertEquals(g.hint!!.explanation, g.message)
        g.applyHint() // before stage 3 applying only advances
        val value = g.hint!!.value
        assertEquals("Apply $value to the highlighted cell.", g.message)
        g.applyHint()
        assertEquals(g.solution[cell], g.grid[cell]); assertEquals(value, g.grid[cell])
        assertEquals(1, g.hints); assertNull(g.hint)
    }
}
