/*
 * Hosts the Crowns game. It keeps one CrownsModel for the screen's life and remembered flags for
 * zoom, dialogs and the next board size, and it passes them to CrownsBoxContent, which lays out
 * the board and controls. A once-a-second loop calls model.tick. The pause overlay and the dialogs
 * are composed from the model's state and these flags. The dialogs sit outside the backdrop, so
 * they cover the whole screen.
 */
package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.belsatra.stevesgames.ui.ConfirmDialog
import com.belsatra.stevesgames.ui.StatsDialog
import com.belsatra.stevesgames.ui.SteveBackdrop
import com.belsatra.stevesgames.ui.SteveColors
import kotlinx.coroutines.delay

/** Crowns: the model, the states CrownsBoxContent takes, the timer, and the dialogs. */
@Composable
fun CrownsScreen(onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    val model = remember { CrownsModel(scope) }
    val zoom = remember { mutableStateOf(false) }
    val replace = remember { mutableStateOf(false) }
    val options = remember { mutableStateOf(false) }
    val stats = remember { mutableStateOf(false) }
    // The size starts at the saved puzzle's side, or 8 when none is saved; after that only the
    // options dialog changes it.
    val size = remember { mutableIntStateOf(model.saved?.puzzle?.size ?: 8) }
    // The loop lives as long as the model, and the delay comes before the tick, so the first tick
    // lands a second after entering.
    LaunchedEffect(model) { while (true) { delay(1000); model.tick() } }
    // Leaving cancels any generation, pauses and saves the puzzle.
    DisposableEffect(model) { onDispose { model.cancelGeneration() } }
    SteveBackdrop {
        BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding()) {
            with(CrownsBoxContent(model.saved, model, zoom, replace, options, stats, size, onExit)) { Content() }
        }
        // The overlay appears only for an unfinished puzzle that is not being generated; Resume
        // clears paused directly.
        if (model.paused && model.saved?.completed == false && !model.generating) PausedOverlay(SteveColors.gold) { model.paused = false }
    }
    if (stats.value) StatsDialog { stats.value = false }
    // The auto-cross switch goes in as the dialog's extra row; sides run 6 to 10.
    if (options.value) BoardSizeDialog((6..10).toList(), size, { options.value = false }) {
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Auto-cross ruled-out squares", Modifier.weight(1f)); Switch(model.autoCross, model::updateAutoCross) }
    }
    // Confirming starts a puzzle at the size chosen now, which may differ from the current
    // puzzle's side.
    if (replace.value) ConfirmDialog("Replace this puzzle?", "New Puzzle", "The unfinished kingdom will be lost.",
        onConfirm = { model.newPuzzle(size.intValue) }, onDismiss = { replace.value = false })
}
