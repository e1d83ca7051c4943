/*
 * Drives MainActivity's arcade screen under Robolectric, launched for one game id through the
 * "open" extra. The test plays the page's side by calling methods on the WebView's registered
 * "Android" interface through reflection. It checks the last script the screen evaluated in the
 * WebView and the Compose nodes it shows. After every call the main looper and Compose are
 * drained, so work posted in both directions has run before the next assertion. Opening another
 * game closes the previous scenario, and the After hook closes the last one.
 */
package com.belsatra.stevesgames

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belsatra.stevesgames.core.GamesAccount
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The arcade screen under Robolectric, whose WebView runs no JavaScript: the page's side is played by
 * calling the engine's "Android" interface, and what the engine sends the page is read off the WebView.
 */
@RunWith(RobolectricTestRunner::class)
class ArcadeTest {
    /**
     * An empty rule: open() launches the activity itself, so each test can pass its own game id.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Null until the first open(); webView(), page() and back() use it with !! and throw
     * NullPointerException if it is still unset.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    private fun open(id: String) {
        // Closing first keeps only one MainActivity alive, so webView() searches the current
        // screen's views.
        scenario?.close()
        scenario = ActivityScenario.launch(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open", id))
        idle()
    }

    /** Runs what the page's calls posted, the recomposition, then what the screen posted to the page. */
    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); shadowOf(Looper.getMainLooper()).idle() }

    private fun webView(): WebView {
        // Depth-first from the decor view: a view is checked before its children, the first
        // WebView in child order wins, and null comes back when there is none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var view: WebView? = null
        scenario!!.onActivity { view = find(it.window.decorView) }
        // Throws when the screen holds no WebView, so a test fails here rather than on a later
        // null.
        return view!!
    }

    /** The page calls the app, as its scripts would. */
    private fun page(method: String, vararg args: String) {
        val bridge = shadowOf(webView()).getJavascriptInterface("Android")
        // Looks up a method with one String parameter per argument, so every bridge method used
        // here must take only Strings. isAccessible lets the call go through even where the method
        // is not public to the test. The idle that follows lets the screen react before anything
        // is checked.
        bridge.javaClass.getMethod(method, *Array(args.size) { String::class.java }).apply { isAccessible = true }.invoke(bridge, *args)
        idle()
    }

    /** The last call the engine made into the page. */
    private fun sent(): String { idle(); return shadowOf(webView()).lastEvaluatedJavascript }

    /**
     * Finds a single node by exact text; most assertions and clicks in this class go through it.
     */
    private fun text(t: String) = compose.onNodeWithText(t)

    /**
     * Goes through the back dispatcher, as the system Back button does, so the screen's own
     * handler chooses between pausing and leaving.
     */
    private fun back() { scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }; idle() }

    // --- Opening --------------------------------------------------------------------------------

    @Test fun opensWithHeaderTilesPlayfieldAndControls() {
        // Each triple is a game id, its title and a control label only that game shows, so the
        // loop checks both layouts.
        for ((id, title, control) in listOf(Triple("snake", "Snake", "Up"), Triple("tetris", "Tetris", "Drop"))) {
            open(id)
            listOf(title, "Score", "Best", control, "▶ Play").forEach { text(it).assertExists() }
            // The page is loaded as data against a fixed base URL rather than fetched.
            assertEquals("https://arcade.local/", shadowOf(webView()).lastLoadDataWithBaseURL.baseUrl)
            // The page reports ready; the shown screen activates it.
            page("ready")
            assertEquals("__api.activate()", sent())
        }
    }

    // --- Input and game buttons ------------------------------------------------------------------

    @Test fun eachControlSendsItsInputOnPressAndRelease() {
        // Maps each game id to label and action pairs. A press must send the action with true and
        // the release the same action with false. Each assert message names the game and label, so
        // a failure shows which control broke.
        mapOf(
            "tetris" to listOf("Left" to "left", "Right" to "right", "⟲" to "rotate-ccw", "⟳" to "rotate-cw", "Down" to "down", "Drop" to "drop"),
            "superasteroids" to listOf("Thrust" to "thrust", "Fire" to "fire"),
            "snake" to listOf("Up" to "up", "Down" to "down", "Left" to "left", "Right" to "right"),
        ).forEach { (id, keys) ->
            open(id)
            for ((label, action) in keys) {
                // Down and up are separate gestures, so the call sent while the control is held is
                // checked on its own.
                text(label).performTouchInput { down(center) }
                assertEquals("$id $label", "__api.input('$action',true)", sent())
                text(label).performTouchInput { up() }
                assertEquals("$id $label", "__api.input('$action',false)", sent())
            }
        }
        // Tetris's Hold button works in a running game.
        open("tetris")
        // The snapshot puts the screen into a running game that can hold before Hold is pressed.
        page("snapshot", """{"state":"playing","canHold":true}""")
        text("Hold").performClick()
        assertEquals("__api.input('hold',true)", sent())
    }

    @Test fun aSwipeOnThePlayfieldTurns() {
        open("snake")
        val web = webView()
        // The swipe is given in the Compose root's coordinates, so the WebView's window position
        // is shifted by that of the content view's first child. For example, a WebView at window y
        // 300 under a root at y 100 with height 400 gives a middle y of 200 + 200 = 400.
        val at = IntArray(2).also { web.getLocationInWindow(it) }
        val root = IntArray(2).also { r -> scenario!!.onActivity { it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).getLocationInWindow(r) } }
        val middle = Offset(at[0] - root[0] + web.width / 2f, at[1] - root[1] + web.height / 2f)
        // Going from 60 px right of the middle to 60 px left of it is a leftward swipe, which the
        // screen sends as a pressed 'left'.
        compose.onAllNodes(isRoot())[0].performTouchInput { swipe(middle + Offset(60f, 0f), middle - Offset(60f, 0f)) }
        assertEquals("__api.input('left',true)", sent())
    }

    @Test fun playPauseResumeAndNewGame() {
        open("snake")
        text("▶ Play").performClick()
        assertEquals("__api.start()", sent())
        // Each snapshot sets the state that decides the button label the next click looks for:
        // playing shows Pause, and paused shows Resume.
        page("snapshot", """{"state":"playing"}""")
        text("⏸ Pause").performClick()
        assertEquals("__api.pause()", sent())
        page("snapshot", """{"state":"playing","paused":true}""")
        text("▶ Resume").performClick()
        assertEquals("__api.resume()", sent())
        // New Game sends the same start call as the first Play.
        text("New Game").performClick()
        assertEquals("__api.start()", sent())
    }

    @Test fun backPausesARunningGameAndLeavesAFinishedOne() {
        open("snake")
        // ready comes first, so the page is activated before the running state is reported.
        page("ready")
        page("snapshot", """{"state":"playing"}""")
        back()
        assertEquals("__api.pause()", sent())
        text("Resume").performClick()
        assertEquals("__api.resume()", sent())
        page("snapshot", """{"state":"over"}""")
        // Kept before leaving, so its shadow can still be checked after the arcade screen has
        // gone.
        val view = webView()
        back()
        text("▶ Play").assertDoesNotExist()
        // Leaving saves through the page, then the WebView is destroyed.
        assertEquals("__api.deactivate()", shadowOf(view).lastEvaluatedJavascript)
        // Destruction is expected only once 300 ms of looper time have run, not on the plain idle
        // inside back().
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS)
        assertTrue(shadowOf(view).wasDestroyCalled())
    }

    // --- Dialogs ----------------------------------------------------------------------------------

    @Test fun settingsGoToThePage() {
        open("snake")
        text("⚙").performClick()
        // Tapping the 20 option sends the size setting with a bare number, not a quoted string.
        text("20").performClick()
        assertEquals("__api.setting('size',20)", sent())
    }

    @Test fun howToPlayExplainsTheGame() {
        open("snake")
        text("⚙").performClick()
        // Scrolls the entry into view inside the settings sheet before clicking it.
        text("How to play").performScrollTo().performClick()
        compose.onNodeWithText("Red food scores 10", substring = true).assertExists()
    }

    @Test fun statsOpenTheAccountStats() {
        open("snake")
        // The stats button is found by its escaped text, and the dialog it opens is recognised by
        // its heading.
        text("\ud83d\udcca").performClick()
        text("Your Account Stats").assertExists()
    }

    // --- What the page reports ----------------------------------------------------------------------

    @Test fun snapshotsUpdateTilesAndMessage() {
        open("snake")
        // A score of 12345.6 shows as 12,345: grouped, with the fraction dropped. A reported stats
        // list replaces the default tiles, which is why Best is gone afterwards.
        page("snapshot", """{"state":"playing","stats":[["Score",12345.6],["Length",7]],"message":"Bonus food!"}""")
        listOf("12,345", "Length", "7", "Bonus food!").forEach { text(it).assertExists() }
        text("Best").assertDoesNotExist()
    }

    @Test fun aCompletedGameIsRecordedInStats() {
        open("snake")
        // Only the completed event is counted as a game. The account records its score of 420, not
        // the progress score of 40, and one game played.
        page("events", """[{"type":"snake:progress","detail":{"score":40}},{"type":"snake:completed","detail":{"score":420}}]""")
        assertEquals(420.0, GamesAccount.metrics("snake")["score"])
        assertEquals(1.0, GamesAccount.metrics("snake")["gamesPlayed"])
    }

    @Test fun aSaveFromThePageComesBackOnTheNextOpen() {
        open("snake")
        // The saved JSON comes back embedded in the next page load as a __saved assignment, found
        // by a substring check on the loaded data.
        page("save", """{"score":70,"storage":{"best":90}}""")
        open("snake")
        assertTrue(shadowOf(webView()).lastLoadDataWithBaseURL.data.contains("""__saved={"score":70,"storage":{"best":90}};"""))
    }
}
