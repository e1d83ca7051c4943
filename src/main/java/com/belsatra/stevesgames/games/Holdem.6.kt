package com.belsatra.stevesgames.games

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

// The HoldemSetup dialog edits a draft copy of the table configuration (mode, buy-in, entry,
// opponents, difficulty and speed) and reports it when applied.

@Composable
private fun HoldemSetup(config: HoldemConfig, onCancel: () -> Unit, onApply: (HoldemConfig) -> Unit) {
    // Edits go to config.copy(), not config, so Cancel leaves the caller's object untouched.
    // remember has no key, so a new config passed in while the dialog is open does not reset the
    // draft.
    var draft by remember { mutableStateOf(config.copy()) }
    // The name is held apart from the draft and written into it only when Apply is pressed.
    var playerName by remember { mutableStateOf(config.playerName) }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = {
                draft.playerName = playerName
                onApply(draft)
            }) { Text("Apply and play") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
        title = { Text("Texas Hold'em setup") },
        text = {
            var tick by remember { mutableIntStateOf(0) }
            // The draft is changed in place; reading tick here recomposes the dialog after each change.
            tick
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    playerName,
                    { playerName = it.take(20) },
                    label = { Text("Your name for scores") },
                    singleLine = true
                )
                Text("Format", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    HoldemMode.entries.forEach { mode ->
                        FilterChip(
                            selected = draft.mode == mode,
                            onClick = { draft.mode = mode; tick++ },
                            label = { modeChipLabel(mode) }
                        )
                    }
                }
                // Both cashBuyIn and tournamentEntry stay in the draft whichever mode is chosen.
                // Only the field for the current mode is shown.
                if (draft.mode == HoldemMode.CASH) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Starting cash: $${draft.cashBuyIn}", Modifier.weight(1f))
                        // Cash buy-in is kept within 40 to 5000. The steps are 20, but the clamp
                        // can break that: 4990 plus 20 gives 5000, and 50 minus 20 gives 40.
                        TextButton(onClick = { draft.cashBuyIn = max(40, draft.cashBuyIn - 20); tick++ }) { Text("-20") }
                        TextButton(onClick = { draft.cashBuyIn = min(5000, draft.cashBuyIn + 20); tick++ }) { Text("+20") }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Entry value: $${draft.tournamentEntry}", Modifier.weight(1f))
                        // Tournament entry is kept within 1 to 1000.
                        TextButton(onClick = { draft.tournamentEntry = max(1, draft.tournamentEntry - 1); tick++ }) { Text("-") }
                        TextButton(onClick = { draft.tournamentEntry = min(1000, draft.tournamentEntry + 1); tick++ }) { Text("+") }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Opponents: ${draft.opponents}", Modifier.weight(1f))
                    // Opponent count is kept within 1 to 5.
                    TextButton(onClick = { draft.opponents = max(1, draft.opponents - 1); tick++ }) { Text("-") }
                    TextButton(onClick = { draft.opponents = min(5, draft.opponents + 1); tick++ }) { Text("+") }
                }
                Text("Computer", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    HoldemDifficulty.entries.forEach { difficulty ->
                        FilterChip(
                            selected = draft.difficulty == difficulty,
                            onClick = { draft.difficulty = difficulty; tick++ },
                            label = { difficultyChipLabel(difficulty) }
                        )
                    }
                }
                Text("Speed", fontWeight = FontWeight.Bold)
                // Only this row scrolls sideways, so every speed chip can still be reached when
                // they don't fit on screen.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    HoldemSpeed.entries.forEach { speed ->
                        FilterChip(
                            selected = draft.speed == speed,
                            onClick = { draft.speed = speed; tick++ },
                            label = { speedChipLabel(speed) }
                        )
                    }
                }
                // This text is fixed. None of its numbers are read from the draft.
                if (draft.mode == HoldemMode.SIT_AND_GO) {
                    Text(
                        "1,500 starting chips. Blinds begin at 10/20 and rise every ten minutes. First place receives 65% of the prize pool and second receives 35% when three or more players enter.",
                        fontSize = 13.sp
                    )
                }
                Text("Applying settings starts a fresh table. Lifetime statistics remain saved.", fontSize = 13.sp)
            }
        }
    )
}
