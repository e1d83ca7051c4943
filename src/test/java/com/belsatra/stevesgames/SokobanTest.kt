/*
 * Exercises Sokoban in two layers. The UI tests save a run for a test level, open MainActivity at
 * sokoban, act through buttons, gestures and dialogs, then read the saved run back to check the
 * position, records and level. The rule tests call SokobanBoard, SokobanSolver and SokobanBrush
 * directly. Cell indices are row-major over the row strings, so for the 7-wide yard, index = row *
 * 7 + column.
 */
package com.belsatra.stevesgames

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.games.Dir.DOWN
import com.belsatra.stevesgames.games.Dir.LEFT
import com.belsatra.stevesgames.games.Dir.RIGHT
import com.belsatra.stevesgames.games.Dir.UP
import com.belsatra.stevesgames.games.SPos
import com.belsatra.stevesgames.games.SearchResult.Status
import com.belsatra.stevesgames.games.SokobanBoard
import com.belsatra.stevesgames.games.SokobanBrush
import com.belsatra.stevesgames.games.SokobanGame
import com.belsatra.stevesgames.games.SokobanLevel
import com.belsatra.stevesgames.games.SokobanSolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Sokoban through MainActivity ("open" = sokoban) with a saved run, then its rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class SokobanTest {
    @get:Rule val rule = createEmptyComposeRule()
    // Player 8, crate 10, goal 12: three steps right clear it with 2 pushes.
    private val yard = listOf("#######", "#@ $ .#", "#     #", "#######")
    // The crate needs a walk round it first.
    private val detour = listOf("#######", "#@    #", "#  $ .#", "#######")

    private fun open() = ActivityScenario.launch<MainActivity>(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open", "sokoban"))
    /**
     * Saving the run before launch makes the screen open on this test level instead of a campaign
     * level.
     */
    private fun start(rows: List<String>, solution: String = "", par: Int = 0): ActivityScenario<MainActivity> {
        SteveStore.init(ApplicationProvider.getApplicationContext())
        SokobanGame(CoroutineScope(Dispatchers.Unconfined), SokobanLevel("t", 1, "Test Yard", "Tests", rows, solution, par, 0)).save()
        return open()
    }
    /**
     * Built without a level, it is read back after each UI action to check what the screen stored.
     */
    private fun saved() = SokobanGame(CoroutineScope(Dispatchers.Unconfined))
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * Texts such as "Restart" and "Cancel" can also appear outside the dialog, so the match is
     * limited to nodes inside one.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * Polls for up to 20 000 ms for results that only appear once the solver finishes.
     */
    private fun await(text: String) = rule.waitUntil(20_000) { count(text) > 0 }
    // The play board is centred with square cells; the editor's board sits top-left, its height h cells.
    private fun tap(tag: String, c: Int, r: Int, w: Int, h: Int) = rule.onNodeWithTag(tag).performTouchInput {
        val play = tag == "sokoban-board"
        // On the play board the cell size is the smaller fit, and the spare space is split on both
        // sides. For example, on a 700 × 800 node with w = 7 and h = 4, the cell is 100, the top
        // margin is 200, and cell (4, 2) is tapped at (450, 450).
        val cell = if (play) minOf(width.toFloat() / w, height.toFloat() / h) else height.toFloat() / h
        click(Offset((if (play) (width - w * cell) / 2 else 0f) + (c + .5f) * cell, (if (play) (height - h * cell) / 2 else 0f) + (r + .5f) * cell))
    }

    @Test fun playsByButtonsSwipesAndTappingASquare() {
        start(yard)
        click("→")
        // One step right moves the player from 8 to 9.
        assertEquals(9, saved().position.player)
        rule.onNodeWithTag("sokoban-board").performTouchInput { swipeLeft() }
        assertEquals(8, saved().position.player)
        // Cell (4, 2) is index 18. The walk there from 8 takes 4 steps and goes around the crate,
        // so with the earlier two moves the counter reads 6 and no crate moved.
        tap("sokoban-board", 4, 2, 7, 4)
        assertEquals(SPos(18, setOf(10), 6, 0), saved().position)
        rule.onNodeWithText("6").assertExists()
    }

    @Test fun undoAndRedo() {
        start(yard)
        click("→"); click("→")
        click("↶ Undo")
        assertEquals(9, saved().position.player)
        rule.onNodeWithText("One step back. A new possibility.").assertExists()
        click("↷ Redo")
        // Redo brings back the second step, which pushed the crate from 10 to 11.
        assertEquals(SPos(10, setOf(11), 2, 1), saved().position)
    }

    @Test fun hintShowsThenPlaysTheRouteToTheNextPush() {
        start(detour)
        click("Hint")
        await("Play hint")
        rule.onNodeWithText("Next push: right", substring = true).assertExists()
        // The hinted route walks around the crate and makes one push, leaving one more push to the
        // goal.
        click("Play hint")
        assertEquals(1, saved().position.pushes)
        click("→")
        rule.onNodeWithText("Warehouse cleared!").assertExists()
        assertEquals(1, count("★"))
    }

    @Test fun restartAsksFirst() {
        start(yard)
        click("→")
        click("Restart")
        inDialog("Cancel").performClick()
        // Cancelling keeps the one move already made.
        assertEquals(1, saved().position.moves)
        click("Restart")
        inDialog("Restart").performClick()
        // Confirming puts back the starting player and crate, with the counters at their defaults.
        assertEquals(SPos(8, setOf(10)), saved().position)
    }

    @Test fun clearingEarnsStarsIsRecordedAndLeadsOn() {
        // The test level is given the solution "RRR" and a par of 2 pushes.
        start(yard, "RRR", 2)
        repeat(3) { click("→") }
        rule.onNodeWithText("Warehouse cleared!").assertExists()
        rule.onNodeWithText("3 moves · 2 pushes").assertExists()
        assertEquals(3, count("★"))
        // After the clear, the move button is disabled.
        rule.onNodeWithText("→").assertIsNotEnabled()
        val stats = GamesAccount.metrics("sokoban")
        assertEquals(1.0, stats["puzzlesSolved"])
        assertEquals(1.0, stats["perfectMask0"])
        // The level's record is stored under its id "t".
        assertEquals(3, saved().records["t"]?.stars)
        click("Next level ›")
        // Next level goes to campaign[1], and its chapter is shown in the header.
        rule.onNodeWithText("Level 2 · ${SokobanLevel.campaign[1].chapter}").assertExists()
    }

    @Test fun libraryTabs() {
        start(yard)
        click("▦")
        // The store is fresh, so no campaign level counts as cleared.
        inDialog("0 of 100 warehouses cleared").assertExists()
        inDialog(SokobanLevel.campaign[0].chapter).assertExists()
        // Tapping "2" in the library switches the run to the second campaign level.
        inDialog("2").performClick()
        assertEquals(SokobanLevel.campaign[1].id, saved().level.id)
        click("▦")
        click("My designs")
        rule.onNodeWithText("Build your own challenge").assertExists()
        click("＋ Design a New Warehouse")
        rule.onNodeWithText("Warehouse Studio").assertExists()
    }

    @Test fun designDrawnResizedVerifiedSavedPlayedAndListed() {
        start(yard)
        click("⋯"); click("Build a warehouse")
        val board = "sokoban-editor-board"
        click("Verify")
        rule.onNodeWithText("Place exactly one player.").assertExists()
        // Three presses on each of the two "−" controls shrink both dimensions; the later taps
        // assume a 5 × 5 grid.
        repeat(3) { rule.onAllNodesWithText("−")[0].performClick(); rule.onAllNodesWithText("−")[1].performClick() }
        click("Resize"); click("Create size")
        fun paint(brush: String, c: Int, r: Int) { click(brush); tap(board, c, r, 5, 5) }
        // A crate at (1, 3) sits in the bottom-left corner and can never be pushed, so
        // verification finds no solution.
        paint("☺ Player", 1, 1); paint("◎ Goal", 3, 1); paint("▣ Crate", 1, 3)
        click("Verify")
        await("No solution. Try moving walls, crates or goals, then verify again.")
        // Moved between the player and the goal, the crate needs exactly one push.
        paint("⌫ Floor", 1, 3); paint("▣ Crate", 2, 1)
        click("Verify")
        await("Verified! Solvable in 1 pushes. Ready to play.")
        click("Save")
        rule.onNodeWithText("Saved to My designs.").assertExists()
        click("Play")
        rule.onNodeWithText("Your design").assertExists()
        // The saved design's rows show the painted player, crate and goal on the resized grid.
        assertEquals(listOf("#####", "#@$.#", "#   #", "#   #", "#####"), saved().level.rows)
        click("▦"); click("My designs")
        inDialog("My Warehouse").assertExists()
        inDialog("Verified · 1 push par").assertExists()
    }

    @Test fun runResumesAfterLeaving() {
        // use closes the first scenario after one move, so the second launch has to resume from
        // the store.
        start(yard).use { click("→") }
        open()
        rule.onNodeWithText("Your warehouse is right where you left it.").assertExists()
        assertEquals(9, saved().position.player)
    }

    @Test fun pushesMoveOneCrateIntoFreeFloor() {
        val b = SokobanBoard(listOf("#######", "#@$$..#", "#######"))
        // Player 8 pushing crate 9 would drive it into crate 10.
        assertNull(b.moved(b.initial, RIGHT)) // a crate into a crate
        assertNull(b.moved(b.initial, LEFT))  // a wall
        val c = SokobanBoard(listOf("#####", "#.@$#", "#####"))
        assertNull(c.moved(c.initial, RIGHT)) // a crate into a wall
        // Player 7 steps left onto the goal at 6, counted as one move with no push.
        assertEquals(SPos(6, setOf(8), 1, 0), c.moved(c.initial, LEFT))
        val d = SokobanBoard(yard)
        val pushed = d.moved(d.moved(d.initial, RIGHT)!!, RIGHT)!!
        assertEquals(SPos(10, setOf(11), 2, 1), pushed)
        // A third push puts the crate on goal 12.
        assertTrue(d.won(d.moved(pushed, RIGHT)!!))
    }

    @Test fun deadlocks() {
        val b = SokobanBoard(listOf("#######", "#@    #", "#     #", "#..$$ #", "#######"))
        // Crates 24 and 25 lie side by side against the bottom wall, so neither can move off it.
        assertTrue(b.deadlocked(b.initial)) // two crates side by side on a wall
        // Crate 24 lies along the bottom wall that holds goals 22 and 23, so it is not counted as
        // stuck.
        assertFalse(b.deadlocked(SPos(8, setOf(24, 18)))) // along a wall with goals on it
        // Cell 12 is the top-right corner, with walls above and to the right.
        assertTrue(b.deadlocked(SPos(8, setOf(24, 12)))) // a corner
    }

    @Test fun walkRoutesGoRoundCrates() {
        val b = SokobanBoard(listOf("######", "#@ $.#", "#    #", "######"))
        // Walk routes from player 7 with a crate at 9; the map is keyed by the destination cell.
        val routes = b.reachable(7, setOf(9))
        // The crate blocks the straight line, so the route to 10 drops to row 2, runs right and
        // comes back up.
        assertEquals(listOf(RIGHT, DOWN, RIGHT, RIGHT, UP), routes[10])
        // The crate's own cell gets no route.
        assertNull(routes[9])
    }

    @Test fun solverResultsAndLimits() {
        val b = SokobanBoard(detour)
        val r = SokobanSolver.solve(b, b.initial)
        assertEquals(Status.SOLVED, r.status)
        assertEquals(2, r.pushes)
        assertTrue(b.won(r.path.fold(b.initial) { p, d -> b.moved(p, d)!! }))
        // A crate already on goal 19 counts as solved.
        assertEquals(Status.SOLVED, SokobanSolver.solve(b, SPos(18, setOf(19))).status)
        val stuck = SokobanBoard(listOf("#######", "#@$$..#", "#######"))
        assertEquals(Status.IMPOSSIBLE, SokobanSolver.solve(stuck, stuck.initial).status)
        // A crate at 15 is in the bottom-left corner with no goal, so the solver reports it
        // impossible.
        assertEquals(Status.IMPOSSIBLE, SokobanSolver.solve(b, SPos(8, setOf(15))).status) // cornered
        // A limit of 1, a zero time budget and a cancel check that always returns true each end
        // the search early, each with its own status.
        assertEquals(Status.LIMIT, SokobanSolver.solve(b, b.initial, limit = 1).status)
        assertEquals(Status.LIMIT, SokobanSolver.solve(b, b.initial, seconds = 0.0).status)
        assertEquals(Status.CANCELLED, SokobanSolver.solve(b, b.initial) { true }.status)
    }

    @Test fun boardValidationAndBrushes() {
        mapOf(
            listOf("###", "#@#") to "Use a rectangular board, 3–14 squares per side.",
            listOf("#####", "#@\$x#", "#####") to "The board contains an unknown tile.",
            listOf("######", "#@@\$.#", "######") to "Place exactly one player.",
            listOf("######", "#@\$\$.#", "######") to "Place 1–8 boxes and the same number of goals.",
            listOf("#######", "#@\$.# #", "#######") to "Connect all floor squares so there are no isolated rooms.",
            listOf("#####", "#@* #", "#####") to "Move at least one box off its goal before testing.",
        ).forEach { (rows, message) -> assertEquals(message, runCatching { SokobanBoard(rows) }.exceptionOrNull()?.message) }
        // "+" is the player on a goal at 6, the crate is at 7 and cell 8 is floor.
        val rows = listOf("#####", "#+\$ #", "#####")
        // Painting the player at 8 moves it there and leaves the goal at 6 behind.
        assertEquals("#.\$@#", SokobanBrush.paint(rows, 8, SokobanBrush.PLAYER)[1])
        // Painting a crate on the player's goal square gives a crate on a goal, and the player is
        // gone from the row.
        assertEquals("#*\$ #", SokobanBrush.paint(rows, 6, SokobanBrush.CRATE)[1])
    }
}
