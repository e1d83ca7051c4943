/*
 * Launches MainActivity under Robolectric, with and without an "open" extra, and checks the
 * Compose UI through an empty compose rule that attaches to whichever activity is running. Each
 * scenario is closed by use before the next launch, so the two launches never overlap. The second
 * launch opens a game directly, then a back press returns to the home screen.
 */
package com.belsatra.stevesgames

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts to its home screen, and the launch intent's "open" extra starts straight in a game. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * When open is null the extra is left out entirely rather than put with a null value.
     */
    private fun launch(open: String?) = ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply { open?.let { putExtra("open", it) } })

    @Test fun startsToHomeAndOpensTheNamedGame() {
        launch(null).use {
            rule.onNodeWithText("New puzzles. Classic favorites.", substring = true).assertExists()
            // A substring match on "Puzzles" can hit more than one node, and onNodeWithText fails
            // on multiple matches, so the first of all matches is checked.
            rule.onAllNodesWithText("Puzzles", substring = true)[0].assertExists()
        }
        launch("sudoku").use {
            rule.onNodeWithText("Mistakes").assertExists()
            // The search field belongs to the home screen, so its absence shows the game replaced
            // it.
            rule.onNodeWithText("Search games").assertDoesNotExist()
            // The back press is sent on the activity's thread through its dispatcher, and it
            // should land on the home screen, where the search field reappears.
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            rule.onNodeWithText("Search games").assertExists()
        }
    }
}
