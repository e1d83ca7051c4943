package com.belsatra.stevesgames

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class ZzProbeTest {
    @get:Rule val rule = createEmptyComposeRule()
    @Test fun probe() {
        ActivityScenario.launch<MainActivity>(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open", "texasHoldem"))
        rule.onNodeWithText("Set Up Your Table").performClick()
        rule.onNodeWithText("-").performClick(); rule.onNodeWithText("-").performClick()
        rule.onNodeWithText("Apply and play").performClick()
        rule.onNodeWithText("Raise to", substring = true).performClick()
        val texts = rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { t -> t.text } }
        println("PROBE " + texts)
    }
}
