/*
 * Tests 2048, Reversi and Missile Command first through MainActivity's screens under Robolectric,
 * then through their model classes. The screen tests read results from the state each game saved
 * in SteveStore. The rule tests write a chosen board into the store first, so the game built next
 * starts from it, and they seed Random so spawns and computer choices repeat. Metrics recorded
 * with GamesAccount are checked under the ids "2048" and "reversi".
 */
package com.belsatra.stevesgames

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.games.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import kotlin.random.Random

/** 2048, Reversi and Missile Command through their screens, then their rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class ClassicGamesTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun fresh() { SteveStore.init(ApplicationProvider.getApplicationContext()); GamesAccount.start() }

    private fun open(id: String) = ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open", id))
    private fun metric(game: String, key: String) = GamesAccount.metrics(game)[key]
    /**
     * 2048 saves its grid under "cells" and Reversi under "board". Both are flat row-major lists
     * of ints, which is how the indexes in later tests are read.
     */
    private fun cells(key: String) = SteveStore.loadJson(key)!!.getJSONArray(if (key == Game2048.SAVE_KEY) "cells" else "board").let { a -> List(a.length()) { a.getInt(it) } }

    @Test fun game2048ScreenSlidesTheBoardAndRecordsProgress() {
        open("game2048"); rule.waitForIdle()
        val start = cells(Game2048.SAVE_KEY)
        // Four swipes of 300 px from the centre: left, up, right, down. The saved grid must differ
        // from the start afterwards.
        for (d in listOf(Offset(-300f, 0f), Offset(0f, -300f), Offset(300f, 0f), Offset(0f, 300f))) rule.onRoot().performTouchInput { swipe(center, center + d) }
        rule.waitForIdle()
        assertNotEquals(start, cells(Game2048.SAVE_KEY))
        assertNotNull(metric("2048", "highestTile"))
    }

    /**
     * Rows are given flat, 16 values for the 4 × 4 grid. The other fields are zero and false.
     */
    private fun board2048(vararg rows: Int) =
        SteveStore.saveJson(State2048(rows.toList(), 0, 0, false, false).toJson(), Game2048.SAVE_KEY)

    @Test fun game2048MergesEachTileOnceAndEndsWhenNoMoveIsLeft() {
        board2048(2, 2, 2, 2, 4, 4, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        val g = Game2048(Random(3))
        g.move(Move2048.LEFT)
        assertEquals(listOf(4, 4, 8, 8), listOf(0, 1, 4, 5).map { g.state.cells[it] })
        // Row 2 2 2 2 becomes 4 4, and row 4 4 8 0 becomes 8 8, because the new 8 does not merge
        // again. The score gains 4 + 4 + 8 = 16.
        assertEquals(16, g.state.score)

        // No two neighbours match and the only gap begins row 0. RIGHT slides nothing, so no undo
        // step is recorded, while LEFT moves row 0.
        board2048(0, 32, 64, 128, 2, 4, 2, 8, 4, 2, 4, 2, 2, 4, 2, 4)
        val end = Game2048(Random(3))
        end.move(Move2048.RIGHT) // nothing slides: ignored
        assertFalse(end.canUndo)
        end.move(Move2048.LEFT)
        // The tile spawned after LEFT leaves no move, and the finished game counts as one game
        // played.
        assertTrue(end.state.gameOver); assertEquals("No moves remain.", end.message)
        assertEquals(1.0, metric("2048", "gamesPlayed"))
        end.undo(); end.move(Move2048.LEFT) // the same board ends again but is not counted twice
        assertTrue(end.state.gameOver); assertEquals(1.0, metric("2048", "gamesPlayed"))
    }

    @Test fun reversiScreenPlaysATappedSquareAndTheComputerAnswers() {
        open("reversi")
        rule.onNodeWithText("💡 Hint").performClick()
        rule.onNodeWithText("The amber ring marks a strong move.").assertExists()
        // On the opening board dark may play row 2, column 3 (index 19).
        rule.onNodeWithContentDescription("Reversi board").performTouchInput { click(Offset(width * 3.5f / 8, height * 2.5f / 8)) }
        // Two seconds of looper time let the computer's reply run before the saved board is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.waitForIdle()
        val board = cells(ReversiGame.SAVE_KEY)
        assertEquals(ReversiGame.HUMAN, board[19])
        // Four opening discs plus one placed by each side make six, since flips change colour, not
        // the count.
        assertEquals(6, board.count { it != ReversiGame.EMPTY })
        rule.onNodeWithText("Your turn — choose a glowing square.").assertExists()
    }

    @Test fun reversiFlipsPassesAndEnds() {
        val board = MutableList(64) { ReversiGame.EMPTY }
        // Rows 0 and 7 each hold a computer disc at the edge with a human disc beside it.
        board[0] = ReversiGame.COMPUTER; board[1] = ReversiGame.HUMAN
        board[56] = ReversiGame.COMPUTER; board[57] = ReversiGame.HUMAN
        // A run counts only when closed by the mover's own disc.
        assertEquals(listOf(1), ReversiGame.flips(board, 2, ReversiGame.COMPUTER, 8))
        assertEquals(emptyList<Int>(), ReversiGame.flips(board, 2, ReversiGame.HUMAN, 8))
        // The saved position has the computer to move. The game is built with autoPlay off and
        // driven only by computerMove calls here.
        SteveStore.saveJson(JSONObject().put("board", JSONArray(board)).put("size", 8).put("turn", ReversiGame.COMPUTER)
            .put("ended", false).put("difficulty", "easy"), ReversiGame.SAVE_KEY)
        val g = ReversiGame(Random(1), autoPlay = false)
        g.computerMove()
        // Dark is left with no move, so the computer plays again.
        assertEquals(ReversiGame.COMPUTER, g.turn)
        assertEquals("No legal move for you — computer plays again.", g.message)
        g.computerMove()
        // Each computer move adds a disc and turns the human disc beside it. Two moves take the
        // board from 2–2 to 6–0 and leave no human discs.
        assertTrue(g.ended); assertEquals("Computer wins · 6–0", g.resultText)
        assertEquals(1.0, metric("reversi", "gamesLost"))
    }

    @Test fun missileCommandScreenStartsFiresAndPauses() {
        open("missileCommand")
        // With autoAdvance off, Compose time moves only when the test advances the clock, so
        // frame-driven steps run at known points.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Start").performClick()
        rule.mainClock.advanceTimeByFrame()
        // Auto battery fires from the battery nearest the tap: the centre one.
        rule.onNodeWithContentDescription("Missile Command sky").performTouchInput { click(center) }
        rule.mainClock.advanceTimeBy(1000)
        // One second of frames lets the shot leave the centre battery, whose label then reads 9.
        rule.onNodeWithText("Centre 9").assertExists()
        rule.onNodeWithText("⏸ Pause").performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("▶ Resume").assertExists()
        val saved = MissileState.from(SteveStore.loadJson(MissileCommandModel.SAVE)!!)
        // The state saved on pause holds the single shot and the time the frame loop stepped.
        assertEquals(1, saved.shots); assertFalse(saved.ready); assertTrue(saved.elapsed > 0) // the frame loop stepped the game
    }

    @Test fun missileCommandInterceptsAndEndsWaves() {
        val s = MissileState().start().apply { remaining = 0 }
        val hostile = DefenseMissile(start = MPoint(300.0, 0.0), point = MPoint(300.0, 300.0), target = MPoint(290.0, 690.0), speed = 10.0, kind = 0)
        s.missiles.add(hostile); s.blasts.add(DefenseBlast(point = MPoint(300.0, 300.0), age = 0.5))
        // The hostile sits at the blast's centre, so one short tick destroys it for 25 points.
        s.tick(0.01)
        assertTrue(s.missiles.isEmpty()); assertEquals(1, s.kills); assertEquals(25, s.score)
        // A missile reaching its target destroys the city there.
        s.blasts.clear(); s.missiles.add(DefenseMissile(start = MPoint(290.0, 0.0), point = MPoint(290.0, 689.5), target = MPoint(290.0, 690.0), speed = 10.0, kind = 0))
        // The missile starts half a unit from its target and lands within this tick. The city at x
        // 290 is index 1.
        s.tick(0.1)
        assertFalse(s.cities[1]); assertEquals(0.0, s.intermission, 0.0)
        // The wave ends once the last blast fades: 5 cities and 30 shells pay (500 + 150) × 1.
        repeat(25) { s.tick(0.1) }
        // The bonus of 650 plus the earlier 25 gives a score of 675, and intermission becomes
        // positive.
        assertEquals(650, s.waveBonus); assertEquals(675, s.score); assertTrue(s.intermission > 0)
        repeat(40) { s.tick(0.1) }
        // Four more seconds end the intermission: wave 2 starts with all three batteries at 10.
        assertEquals(2, s.wave); assertEquals(listOf(10, 10, 10), s.ammo)
        // When the last city falls and none is banked, the game ends at the wave's close.
        s.remaining = 0; s.missiles.clear(); s.blasts.clear(); s.aircraft.clear()
        s.cities.indices.forEach { s.cities[it] = false }
        s.tick(0.01)
        assertTrue(s.gameOver)
        // A blast holds its full 62 from age 0.45 to 1.15, so a missile 70 away at age 0.7 flies on.
        val held = MissileState().start().apply { remaining = 0; blasts.add(DefenseBlast(point = MPoint(300.0, 300.0), age = 0.7)) }
        held.missiles.add(DefenseMissile(start = MPoint(370.0, 0.0), point = MPoint(370.0, 300.0), target = MPoint(370.0, 690.0), speed = 10.0, kind = 0))
        held.tick(0.01)
        // There is no kill, and the missile is still in flight.
        assertEquals(listOf(0, 1), listOf(held.kills, held.missiles.size))
    }
}
