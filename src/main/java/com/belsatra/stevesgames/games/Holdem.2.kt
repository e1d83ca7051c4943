package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belsatra.stevesgames.core.GameMoney
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.ui.AccountStatus
import com.belsatra.stevesgames.ui.SteveBackdrop
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.StatsDialog
import com.belsatra.stevesgames.ui.GameHeader
import com.belsatra.stevesgames.ui.Txt
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.ArcadeButton

private val hGold = SteveColors.gold
private val hMint = SteveColors.mint

@Composable
fun HoldemScreen(onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Created once and kept across recompositions; scope is cancelled when this screen leaves
    // composition, so the game's coroutines cannot outlive it.
    val game = remember { TexasHoldemGame(scope) }
    val rev = game.rev
    var setupVisible by remember { mutableStateOf(false) }
    var statsVisible by remember { mutableStateOf(false) }
    // Keyed on Unit, so dispose runs only when the screen leaves composition, not on each
    // recomposition.
    DisposableEffect(Unit) { onDispose { game.dispose() } }
    val summary = GamesAccount.metrics("texas-holdem")
    // A missing metric reads as 0.0; a present value must already be a Double or the cast throws.
    val lifetimeNet = summary["moneyNet"] as Double? ?: 0.0

    SteveBackdrop {
        Column(modifier = Modifier.fillMaxSize()) {
            GameHeader(
                "Texas Hold’em",
                if (game.started) "${game.config.mode.title} · ${game.blindLabel}"
                else "Your seat is ready",
                "♠", onExit
            ) {
                IconButton({ statsVisible = true }) {
                    Icon(Icons.Default.BarChart, "Statistics")
                }
                IconButton({ setupVisible = true }) {
                    Icon(Icons.Default.Settings, "Table setup")
                }
            }
            // The setup landing shows until the game reports started, then the table replaces it.
            if (!game.started) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp)
                        .navigationBarsPadding(),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Txt("♠\uFE0E", 90.sp, hGold)
                    Txt("Take a Seat", 38.sp, Color.White, weight = FontWeight.ExtraBold)
                    Txt(
                        "Cash games and Sit & Go tournaments.\nOne to five computer opponents.",
                        20.sp, hMint, align = TextAlign.Center
                    )
                    Row(
                        Modifier.padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        StatTile(
                            "Hands", metric("handsPlayed"),
                            Modifier.weight(1f), hMint, true
                        )
                        StatTile(
                            "Wins", metric("handsWon"),
                            Modifier.weight(1f), compact = true
                        )
                        StatTile(
                            "Lifetime net", GameMoney.format((lifetimeNet * 100).toInt(), true),
                            Modifier.weight(1f),
                            if (lifetimeNet < 0) SteveColors.coral else hGold,
                            true
                        )
                    }
                    AccountStatus()
                    ArcadeButton(
                        "Set Up Your Table",
                        Modifier.fillMaxWidth(), primary = true, height = 64.dp
                    ) {
                        setupVisible = true
                    }
                }
            } else {
                // weight(1f) gives the table all height left under the header, and the constraints
                // below pass that measured area on.
                BoxWithConstraints(
                    Modifier
                        .weight(1f)
                        .navigationBarsPadding()
                ) {
                    // rev is read above on every recomposition and passed in alongside game.
                    TexasHoldemTable(game, rev, lifetimeNet, maxWidth, maxHeight)
                }
            }
        }
    }
    if (statsVisible) StatsDialog { statsVisible = false }
    if (setupVisible) {
        HoldemSetup(
            game.config, {
                // Dismissing closes the sheet without touching the current config.
                setupVisible = false
            }, {
                // The new config is applied before the sheet closes.
                game.applyConfig(it)
                setupVisible = false
            }
        )
    }
}
