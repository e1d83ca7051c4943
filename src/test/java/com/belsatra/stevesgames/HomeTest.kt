/*
 * Drives MainActivity's home screen on a 1200 × 4000 dp window with native graphics, so every
 * section is composed and pixels can be read. Tests find nodes by text: group subtitles and game
 * titles for layout, the search field and chips for filtering, the settings sheet for theme and
 * switches, and the account dialog for sign-in and stats. GamesAccount is shared between tests, so
 * each test starts by switching it to local play, and the sign-in test switches back in a finally
 * block.
 */
package com.belsatra.stevesgames

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.ui.Library
import com.belsatra.stevesgames.ui.LibraryGroup
import com.belsatra.stevesgames.ui.SteveTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import stubs.StatsServer
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The home screen through MainActivity, tall enough that every section is composed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1200dp-h4000dp")
class HomeTest {
    /**
     * Launches MainActivity before each test, so every test starts on the home screen.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** GamesAccount outlives a test: start each one in local play, as a fresh install does. */
    @Before fun local() = runBlocking { if (!GamesAccount.isLocal) GamesAccount.playLocally() }

    /**
     * Top edge, in root coordinates, of the one node with this text. fetchSemanticsNode fails when
     * no node or several nodes match.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Unlike top, any number of matches is accepted here, including none.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Types into the single node that accepts text input, the search field.
     */
    private fun search(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun listsEveryGameUnderItsGroup() {
        // One "Let’s play" button per game: 16 tiles.
        assertEquals(16, rule.onAllNodesWithText("Let’s play").fetchSemanticsNodes().size)
        // Group subtitle tops in enum order, with Float.MAX_VALUE closing the last group so its
        // games also have an upper bound.
        val tops = LibraryGroup.entries.map { top(it.subtitle) } + Float.MAX_VALUE
        assertTrue(tops.zipWithNext().all { (a, b) -> a < b })
        for (game in Library.all) {
            val at = top(game.title)
            val group = game.group.ordinal
            // Each game must lie below its own group's subtitle and above the next one's. A game
            // in group 1, for example, sits between tops[1] and tops[2].
            assertTrue(game.title, at > tops[group] && at < tops[group + 1])
        }
    }

    @Test
    fun searchNarrowsAndCanFindNothing() {
        search("snake")
        assertTrue(shown("Snake"))
        // A search hides group headings with no match and shows no empty message while something
        // matches.
        assertTrue(!shown("Tetris") && !shown(LibraryGroup.Puzzles.subtitle) && !shown("No games found"))
        search("zz")
        // A query with no match shows only the empty message, without games or headings.
        assertTrue(shown("No games found") && !shown("Snake") && !shown(LibraryGroup.Arcade.subtitle))
    }

    @Test
    fun groupChipFilters() {
        // Text and click action are matched together, so the filter chip is clicked rather than a
        // heading with the same text.
        rule.onNode(hasText("♠  Card Tables") and hasClickAction()).performClick()
        assertTrue(shown("Texas Hold’em") && shown("Video Slots"))
        assertTrue(!shown("Path") && !shown("Snake") && !shown(LibraryGroup.Arcade.subtitle))
    }

    @Test
    fun surpriseOpensTheFilteredGame() {
        search("2048")
        rule.onNodeWithText("🔀  Surprise Me").performClick()
        // The game's header is shown and the home button is gone, so the game screen has replaced
        // home.
        assertTrue(shown("▦  2048") && !shown("🔀  Surprise Me"))
    }

    @Test
    fun tileOpensItsGameAndBackReturns() {
        rule.onNodeWithText("2048").performClick()
        assertTrue(shown("▦  2048"))
        back()
        assertTrue(shown("🔀  Surprise Me") && !shown("▦  2048"))
    }

    @Test
    fun settingsApplyAndStay() {
        fun backdrop(theme: SteveTheme) {
            // Samples the first root's top-left pixel and compares each channel with the theme's
            // top colour, within 0.01.
            val pixel = Color(rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap().getPixel(0, 0))
            assertEquals(theme.top.red, pixel.red, .01f); assertEquals(theme.top.green, pixel.green, .01f); assertEquals(theme.top.blue, pixel.blue, .01f)
        }
        backdrop(SteveTheme.Midnight)
        rule.onNodeWithText("⚙").performClick()
        rule.onNodeWithText("Graphite").performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        // The first two switches are toggled once. They read off afterwards, so they started on.
        rule.onAllNodes(isToggleable())[1].performClick()
        rule.onNodeWithText("Done").performClick()
        backdrop(SteveTheme.Graphite)
        // Recreating the activity checks that theme and switches persist beyond the activity
        // instance.
        rule.activityRule.scenario.recreate()
        backdrop(SteveTheme.Graphite)
        rule.onNodeWithText("⚙").performClick()
        rule.onNode(hasText("Graphite") and hasClickAction()).assertIsSelected()
        rule.onAllNodes(isToggleable())[0].assertIsOff()
        rule.onAllNodes(isToggleable())[1].assertIsOff()
    }

    @Test
    fun signInAgainstTheStandIn() {
        // Port 0 lets the server take a free port, read back through port().
        val server = StatsServer(0, mapOf("steve" to "secret")).start()
        // Points the account origin at the local server through a system property, which the
        // finally block clears again.
        System.setProperty("stevesgames.origin", "http://127.0.0.1:${server.port()}")
        try {
            rule.onNodeWithText("Local").performClick()
            rule.onNodeWithText("Sign in…").performClick()
            val button = rule.onNode(hasText("Sign in") and hasClickAction())
            button.assertIsNotEnabled()
            rule.onNode(hasSetTextAction() and hasText("Email")).performTextInput("steve")
            // Sign in stays disabled until both email and password hold text.
            button.assertIsNotEnabled()
            val password = rule.onNode(hasSetTextAction() and hasText("Password"))
            password.performTextInput("nope")
            button.assertIsEnabled().performClick()
            // waitUntil polls for up to 10 s, since the server's answer arrives asynchronously.
            rule.waitUntil(10_000) { shown("Incorrect username or password.") }
            password.performTextReplacement("secret")
            button.performClick()
            rule.waitUntil(10_000) { !shown("Password") } // signed in: the dialog, whose Email field also reads "steve", is gone
            rule.onNodeWithText("steve").performClick()
            rule.waitUntil(10_000) { shown("Account stats are up to date") } // login's own refresh, not the 30-second one
        } finally {
            runBlocking { GamesAccount.playLocally() }
            server.stop()
            System.clearProperty("stevesgames.origin")
        }
    }

    @Test
    fun statsShowEachGamesFigures() {
        rule.runOnUiThread {
            // Records three games before the stats dialog is opened.
            GamesAccount.record(game = "2048", type = "game", metrics = mapOf("score" to 4096.0, "gamesPlayed" to 3.0))
            GamesAccount.record(game = "5carddraw", type = "hand", metrics = mapOf("netResult" to 12.5, "handsPlayed" to 2.0))
            GamesAccount.record(game = "sokoban", type = "solve", metrics = mapOf("solvedMask0" to 7.0, "solvedMask3" to 3.0))
        }
        rule.onNodeWithText("Local").performClick()
        rule.onNodeWithText("View stats").performClick()
        fun inStats(text: String) = rule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        // Figures appear formatted: 4096.0 as 4,096 and a net of 12.5 as $12.50. Any node in the
        // dialog may match, so each text only has to appear somewhere, not in a particular row.
        for (text in listOf("Video Slots", "\$12.50", "2", "2048", "4,096", "3", "Reversi", "—", "5")) assertTrue(text, inStats(text))
    }
}
