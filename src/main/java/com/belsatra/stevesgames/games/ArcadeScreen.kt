package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.IconButton
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt

// Pauses the engine while the host is paused and reactivates it on resume.
private fun DisposableEffectScope.bindEngineToLifecycle(
    lifecycle: Lifecycle,
    engine: ArcadeEngine,
): DisposableEffectResult {
    val observer =
        LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE) {
                engine.deactivate()
            } else if (e == Lifecycle.Event.ON_RESUME) {
                engine.activate()
            }
        }
    lifecycle.addObserver(observer)
    // Activate at once instead of waiting for a resume event, so the engine runs as soon as the
    // screen is composed.
    engine.activate()
    return onDispose {
        // Remove the observer before deactivating, so a late resume event cannot reactivate an
        // engine whose screen has left composition.
        lifecycle.removeObserver(observer)
        engine.deactivate()
    }
}

private fun resumeFromPauseMenu(
    engine: ArcadeEngine,
    showPauseMenu: MutableState<Boolean>,
) {
    // Hide the menu before resuming, so the game never runs behind it.
    showPauseMenu.value = false
    engine.resume()
}

@Composable
private fun ArcadeHeader(
    kind: ArcadeKind,
    compact: Boolean,
    onBack: () -> Unit,
    onStats: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton("\u2039", size = 44.dp, onClick = onBack)
        Txt(
            kind.title,
            if (compact) 24.sp else 32.sp,
            SteveColors.Ivory,
            FontWeight.ExtraBold,
            Modifier.weight(1f),
            maxLines = 2,
        )
        IconButton("\ud83d\udcca", size = 44.dp, onClick = onStats)
        IconButton("\u2699", size = 44.dp, onClick = onSettings)
    }
}

@Composable
private fun ColumnScope.Portrait(
    kind: ArcadeKind,
    engine: ArcadeEngine,
    width: Dp,
    onNewGame: () -> Unit,
) {
    val snapshot = engine.snapshot
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tiles switch to compact form when the width is below 700 dp.
        snapshot.stats.forEachIndexed { index, (label, value) ->
            // Alternate the kind's tint and gold across the stat tiles.
            StatTile(
                label,
                value,
                Modifier.weight(1f),
                if (index % 2 == 0) kind.tint else SteveColors.Gold,
                width < 700.dp,
            )
        }
    }
    if (kind == ArcadeKind.SuperAsteroids) {
        Instruments(kind, snapshot, true)
    }
    if (kind == ArcadeKind.GalacticSwarm) {
        SwarmStatus(snapshot, true)
    }
    // The playfield takes whatever height the other rows leave.
    Playfield(kind, engine, Modifier.weight(1f).fillMaxWidth())
    // The message line is dropped once the game has finished.
    if (snapshot.message.isNotEmpty() && !snapshot.finished) {
        Txt(
            snapshot.message,
            19.sp,
            kind.tint,
            FontWeight.Bold,
            Modifier.fillMaxWidth(),
            TextAlign.Center,
        )
    }
    // The controls are 112 dp tall for direction-based kinds, 164 dp for Tetris and 78 dp for the
    // rest.
    Controls(
        kind,
        engine,
        (if (kind.usesDirections) 112 else if (kind == ArcadeKind.Tetris) 164 else 78).dp,
        false,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PrimaryButton(kind, engine, Modifier.weight(1f))
        if (kind == ArcadeKind.Tetris) {
            // Hold needs canHold and a running game; it is disabled while paused or ready.
            ArcadeButton(
                "Hold",
                Modifier.weight(1f),
                kind.tint,
                enabled = snapshot.canHold && !snapshot.paused && !snapshot.ready,
                onClick = { engine.press("hold", true) },
            )
        }
        // The engine is paused before onNewGame runs, so the current game does not keep advancing
        // while the new one is set up. The button is disabled while the game is still in the ready
        // state.
        ArcadeButton(
            "New Game",
            Modifier.weight(1f),
            kind.tint,
            enabled = !snapshot.ready,
            onClick = {
                engine.pause()
                onNewGame()
            },
        )
    }
}
