package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Settings dialog for the arcade, laying out game-specific options (board, speed, ghosts, sound and debug)
// in a scrolling column.
@Composable
private fun ArcadeSettings(
    kind: ArcadeKind,
    engine: ArcadeEngine,
    onDone: () -> Unit,
    onNew: () -> Unit,
    onHelp: () -> Unit
) {
    // Read from the engine snapshot on each recomposition; the dialog keeps no copy of its own.
    val settings = engine.snapshot.settings
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone) { Text("Done") } },
        title = { Text("Settings") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (kind == ArcadeKind.Snake) {
                    // The values are the even sizes 16, 18, … 34, which gives ten choices.
                    arcadeSettingsPicker(settings, engine, "Board size", "size", (16..34 step 2).toList(), null)
                    arcadeSettingsPicker(settings, engine, "Speed", "speed", (1..10).toList(), null)
                    arcadeSettingsPicker(
                        settings,
                        engine,
                        "Bonus food",
                        "bonusChance",
                        listOf(0, 10, 25, 50, 75, 100),
                        listOf("0%", "10%", "25%", "50%", "75%", "100%"),
                    )
                    Text("Changing board size starts a fresh board. Bonus food is worth 50 points and grows your snake by five.", fontSize = 13.sp)
                }
                if (kind == ArcadeKind.Pacman) {
                    // Each labels list has the same four entries, in the same order, as its values
                    // list.
                    arcadeSettingsPicker(settings, engine, "Speed", "speed", listOf(1, 2, 3, 4), listOf("Relaxed", "Classic", "Fast", "Turbo"))
                    arcadeSettingsPicker(settings, engine, "Ghost difficulty", "difficulty", listOf(1, 2, 3, 4), listOf("Easy", "Normal", "Hard", "Expert"))
                    // Which hint appears depends on whether the snapshot is ready or finished.
                    Text(
                        if (engine.snapshot.ready || engine.snapshot.finished) "As on the web, choose speed and difficulty before starting a game." else "Speed and difficulty can be changed before the next game.",
                        fontSize = 13.sp
                    )
                }
                if (kind == ArcadeKind.SuperAsteroids) {
                    // Read once so the switch and the spawn buttons below agree. A missing or
                    // non-Boolean value counts as off.
                    val debug = settings["debug"] as? Boolean ?: false
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Sound effects", modifier = Modifier.weight(1f))
                        // remember keyed on engine keeps one callback instance across
                        // recompositions and builds a new one only when the engine changes. A
                        // missing or non-Boolean "sound" value shows as on.
                        Switch(checked = settings["sound"] as? Boolean ?: true, onCheckedChange = remember(engine) { { engine.setting("sound", it) } })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Cheat / debug mode", modifier = Modifier.weight(1f))
                        Switch(checked = debug, onCheckedChange = remember(engine) { { engine.setting("debug", it) } })
                    }
                    if (debug) {
                        listOf("cannon", "laser", "shield", "mine", "ufo").forEach { ability ->
                            TextButton(onClick = remember(engine, ability) { { engine.setting("spawn", ability) } }) { Text(ability) }
                        }
                        Text("This is the web game's debug option. Its scoring behavior is unchanged.", fontSize = 13.sp)
                    }
                }
                TextButton(onClick = onNew) { Text("New game") }
                TextButton(onClick = onHelp) { Text("How to play") }
                Text(
                    "Your run pauses when you leave or switch apps. Return and tap Resume. Saves and statistics belong only to the selected local or signed-in profile.",
                    fontSize = 13.sp
                )
            }
        },
    )
}
