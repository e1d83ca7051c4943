package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.belsatra.stevesgames.ui.SteveColors

// On-screen control pad for each game kind; each key is drawn by hold().
@Composable
private fun Controls(kind: ArcadeKind, engine: ArcadeEngine, height: Dp, compact: Boolean) {
    val tint = kind.tint
    // The fixed height is what the weighted rows and columns divide.
    Box(Modifier.height(height)) {
        // usesDirections is tested before the Tetris branch, so any kind with that flag gets the
        // four-way pad even if it is Tetris.
        if (kind.usesDirections) {
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    hold(tint, engine, "←", "Left", "left")
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Up and down stack in the middle column, each taking half the pad height,
                    // while left and right span the full height.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        hold(tint, engine, "↑", "Up", "up")
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        hold(tint, engine, "↓", "Down", "down")
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    hold(tint, engine, "→", "Right", "right")
                }
            }
        } else if (kind == ArcadeKind.Tetris) {
            Column(
                Modifier,
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Compact Tetris drops the left/right row; the two remaining rows then split the
                // full height between them by weight.
                if (!compact) Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { hold(tint, engine, "←", "Left", "left") }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { hold(tint, engine, "→", "Right", "right") }
                }
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both spin keys share the label "Spin"; only the glyph and the command string
                    // tell the directions apart.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { hold(tint, engine, "⟲", "Spin", "rotate-ccw") }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { hold(tint, engine, "⟳", "Spin", "rotate-cw") }
                }
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { hold(tint, engine, "↓", "Down", "down") }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { hold(tint, engine, "⤓", "Drop", "drop") }
                }
            }
        } else {
            // The compact layout has no left/right keys: only thrust (SuperAsteroids only) and
            // fire, stacked in a column.
            if (compact) {
                Column(
                    Modifier,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    if (kind == ArcadeKind.SuperAsteroids) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            hold(tint, engine, "🔥", "Thrust", "thrust")
                        }
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        hold(
                            tint,
                            engine,
                            "✸",
                            if (kind == ArcadeKind.SuperAsteroids) engine.snapshot.weapon else "Fire",
                            "fire",
                            SteveColors.coral
                        )
                    }
                }
            } else {
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { hold(tint, engine, "←", "Left", "left") }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { hold(tint, engine, "→", "Right", "right") }
                // Thrust sits between the move keys and fire only for SuperAsteroids; other kinds
                // get three equal keys.
                if (kind == ArcadeKind.SuperAsteroids) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        hold(tint, engine, "🔥", "Thrust", "thrust")
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    hold(tint, engine, "✸", "Fire", "fire", SteveColors.coral)
                }
            }
            }
        }
    }
}
