package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.ui.AccountStatus
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.Txt

// Lays out the landscape arcade screen: the stat tiles, hold and
// direction buttons, the playfield, the control pad and the game buttons.
@Composable
private fun ColumnScope.Landscape(
    kind: ArcadeKind,
    engine: ArcadeEngine,
    compact: Boolean,
    maxWidth: Dp,
    onNewGame: () -> Unit,
    onHowToPlay: () -> Unit
) {
    val snapshot = engine.snapshot
    // Narrow panels shrink the stat tiles and controls and hide New Game, How to Play and the
    // account status.
    val narrowPanels = compact || maxWidth < 850.dp
    // Compact is checked first, so a compact layout keeps 185dp panels even when it is 850dp or
    // wider.
    val panelWidth = when {
        compact -> 185.dp
        // Side panels take 19% of the width, clamped to 180–245dp. For example, 1000dp gives
        // 190dp, 900dp gives 171dp, which is raised to 180dp, and 1400dp gives 266dp, which is
        // capped at 245dp.
        maxWidth >= 850.dp -> minOf(245.dp, maxOf(180.dp, maxWidth * .19f))
        else -> 144.dp
    }
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 18.dp),
        verticalAlignment = Alignment.Top
    ) {
        Column(
            Modifier.width(panelWidth).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Stats 0 and 1 go on the left and 2 and 3 on the right. A missing entry just drops
            // its tile, and entries past index 3 are never shown.
            snapshot.stats.getOrNull(0)?.let {
                StatTile(it.first, it.second, Modifier.fillMaxWidth(), kind.tint, narrowPanels)
            }
            snapshot.stats.getOrNull(1)?.let {
                StatTile(it.first, it.second, Modifier.fillMaxWidth(), SteveColors.gold, narrowPanels)
            }
            if (kind == ArcadeKind.Tetris) {
                ArcadeButton(
                    "Hold",
                    Modifier.fillMaxWidth(),
                    kind.tint,
                    enabled = snapshot.canHold && !snapshot.paused && !snapshot.ready,
                    height = 48.dp
                ) { engine.press("hold", true) }
                Row(
                    Modifier.height(if (compact) 48.dp else 72.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The callback receives the pressed state, so the engine sees both the press
                    // and the release.
                    HoldButton("←", "Left", kind.tint, Modifier.weight(1f).fillMaxHeight()) {
                        engine.press("left", it)
                    }
                    HoldButton("→", "Right", kind.tint, Modifier.weight(1f).fillMaxHeight()) {
                        engine.press("right", it)
                    }
                }
            }
            if (kind == ArcadeKind.SuperAsteroids) Instruments(kind, snapshot, narrowPanels)
            if (kind == ArcadeKind.GalacticSwarm && !compact) SwarmStatus(snapshot, false)
            // Tetris is excluded because its block above already shows a left/right pair, and
            // kinds with directions get a pad in Controls.
            if (!kind.usesDirections && kind != ArcadeKind.Tetris) {
                Row(
                    Modifier.height(if (compact) 52.dp else 78.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    HoldButton("←", "Left", kind.tint, Modifier.weight(1f).fillMaxHeight()) {
                        engine.press("left", it)
                    }
                    HoldButton("→", "Right", kind.tint, Modifier.weight(1f).fillMaxHeight()) {
                        engine.press("right", it)
                    }
                }
            }
            PrimaryButton(kind, engine, Modifier.fillMaxWidth())
            if (!narrowPanels) {
                ArcadeButton(
                    "New Game",
                    Modifier.fillMaxWidth(),
                    kind.tint,
                    enabled = !snapshot.ready
                ) {
                    // The engine is paused before the callback runs.
                    engine.pause()
                    onNewGame()
                }
                ArcadeButton("How to Play", Modifier.fillMaxWidth(), Color.White) {
                    engine.pause()
                    onHowToPlay()
                }
                AccountStatus()
            }
        }
        // The playfield takes all the width left between the two fixed-width panels.
        Playfield(kind, engine, Modifier.weight(1f).fillMaxHeight())
        Column(
            Modifier.width(panelWidth).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            snapshot.stats.getOrNull(2)?.let {
                StatTile(it.first, it.second, Modifier.fillMaxWidth(), kind.tint, narrowPanels)
            }
            snapshot.stats.getOrNull(3)?.let {
                StatTile(it.first, it.second, Modifier.fillMaxWidth(), SteveColors.gold, narrowPanels)
            }
            // The message line appears only while the engine has a non-empty message.
            if (snapshot.message.isNotEmpty()) {
                Txt(
                    snapshot.message,
                    20.sp,
                    kind.tint,
                    FontWeight.Bold,
                    Modifier.fillMaxWidth(),
                    align = TextAlign.Center
                )
            }
            Controls(
                kind,
                engine,
                when {
                    kind.usesDirections -> if (narrowPanels) 140.dp else 190.dp
                    kind == ArcadeKind.Tetris -> if (compact) 100.dp else if (narrowPanels) 112.dp else 160.dp
                    kind == ArcadeKind.SuperAsteroids -> if (narrowPanels) 112.dp else 180.dp
                    else -> if (narrowPanels) 70.dp else 100.dp
                },
                true
            )
        }
    }
}
