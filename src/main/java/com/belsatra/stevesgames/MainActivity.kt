/*
 * Turns on edge-to-edge with dark transparent system bars, initializes SteveStore and starts
 * GamesAccount before composing, then shows either the home screen or one game, chosen by a saved
 * string id.
 */
package com.belsatra.stevesgames

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.games.GameScreen
import com.belsatra.stevesgames.ui.HomeScreen
import com.belsatra.stevesgames.ui.SteveColors

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(android.graphics.Color.TRANSPARENT), SystemBarStyle.dark(android.graphics.Color.TRANSPARENT))
        SteveStore.init(this)
        GamesAccount.start()
        setContent {
            val palette = darkColorScheme(primary = SteveColors.mint, onPrimary = SteveColors.ink,
                secondaryContainer = SteveColors.mint.copy(alpha = 0.28f),
                onSecondaryContainer = Color.White, tertiary = SteveColors.gold,
                surface = Color(0.06f, 0.09f, 0.16f),
                surfaceContainerHigh = Color(0.09f, 0.13f, 0.21f))
            MaterialTheme(colorScheme = palette) {
                // Null means the home screen; the first value comes from the launching intent's
                // "open" extra, and rememberSaveable keeps the choice across activity recreation.
                var open by rememberSaveable { mutableStateOf(intent.getStringExtra("open")) }
                // When GamesAccount.scope changes, everything inside is rebuilt and its remembered
                // state dropped, while open, held outside, survives.
                key(GamesAccount.scope) {
                    if (open == null) HomeScreen { open = it }
                    else {
                        // Back while a game is shown returns home instead of leaving the activity.
                        BackHandler { open = null }
                        // The non-null assertion holds because this branch runs only when open is
                        // non-null.
                        GameScreen(open!!) { open = null }
                    }
                }
            }
        }
    }
}
