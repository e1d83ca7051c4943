package com.belsatra.stevesgames

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h914dp")
class ScratchShotsZz {
    @get:Rule val rule = createEmptyComposeRule()
    private fun shot(s: ActivityScenario<MainActivity>, name: String) {
        rule.waitForIdle()
        s.onActivity { a -> val v = a.window.decorView; val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b)); File("/tmp/shot-$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
    private fun open(id: String) = ActivityScenario.launch<MainActivity>(Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open", id))
    @Test fun shots() {
        var s: ActivityScenario<MainActivity>
        s = open("missileCommand"); rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Start").performClick(); rule.mainClock.advanceTimeBy(3000)
        rule.onNodeWithContentDescription("Missile Command sky").performTouchInput { click(Offset(width * .3f, height * .3f)) }
        rule.mainClock.advanceTimeBy(3000); shot(s, "missile"); rule.onNodeWithText("⏸ Pause").performClick(); val st = com.belsatra.stevesgames.games.MissileState.from(com.belsatra.stevesgames.core.SteveStore.loadJson(com.belsatra.stevesgames.games.MissileCommandModel.SAVE)!!); println("SCRATCH elapsed=${st.elapsed} missiles=${st.missiles.size} remaining=${st.remaining} blasts=${st.blasts.size}"); rule.mainClock.autoAdvance = true
        s.close()
        
    }
}
