/*
 * Screen for the Path and Binary puzzles. It builds one LogicModel per kind, keeps flags for
 * stats, options, zoom, replace and the next size, and computes Binary conflicts on each
 * composition. All of these go to LogicScreenBody for layout. A once-a-second loop calls tick, and
 * disposal calls leave. BoardSizeDialog and PausedOverlay are shared with CrownsScreen.
 */
package com.belsatra.stevesgames.games

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.ConfirmDialog
import com.belsatra.stevesgames.ui.Library
import com.belsatra.stevesgames.ui.StatsDialog
import com.belsatra.stevesgames.ui.SteveBackdrop
import com.belsatra.stevesgames.ui.Txt
import kotlinx.coroutines.delay

/** Path and Binary: the model, the states LogicScreenBody takes, the timer, and the dialogs. */
@Composable
fun LogicScreen(kind: LogicKind, onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on kind, so switching between Path and Binary builds a fresh model and size; the
    // dialog and zoom flags are not keyed and carry over.
    val model = remember(kind) { LogicModel(kind, scope) }
    val stats = remember { mutableStateOf(false) }
    val options = remember { mutableStateOf(false) }
    // A restored puzzle keeps its side; otherwise the second size of the kind is offered.
    val size = remember(kind) { mutableIntStateOf(model.saved?.puzzle?.size ?: kind.sizes[1]) }
    val zoom = remember { mutableStateOf(false) }
    val replace = remember { mutableStateOf(false) }
    // Keyed on the model, so a new kind restarts the loop.
    LaunchedEffect(model) { while (true) { delay(1000); model.tick() } }
    // Leaving pauses and saves the puzzle.
    DisposableEffect(model) { onDispose { model.leave() } }
    val save = model.saved
    // Recomputed from the saved values on every composition; Path always gets an empty set, so its
    // board shows no pink cells.
    val conflicts = if (kind == LogicKind.BINARY && save != null) save.puzzle.binaryConflicts(save.values) else emptySet()
    // The tint is looked up from the library entry whose id matches the kind's.
    val tint = Library.byId(kind.id).tint
    SteveBackdrop {
        BoxWithConstraints(Modifier.fillMaxSize().systemBarsPadding()) {
            with(LogicScreenBody(save, model, onExit, kind, tint, stats, options, size, conflicts, zoom, replace)) { Content() }
        }
        // The overlay appears only for an unfinished puzzle that is not being generated.
        if (model.paused && save?.completed == false && !model.generating) PausedOverlay(tint) { model.paused = false }
    }
    if (stats.value) StatsDialog { stats.value = false }
    // The logic kinds add no extra rows to the dialog.
    if (options.value) BoardSizeDialog(kind.sizes, size, { options.value = false })
    if (replace.value) ConfirmDialog("Replace this puzzle?", "New Puzzle", "The unfinished puzzle will be lost.",
        onConfirm = { model.newPuzzle(size.intValue) }, onDismiss = { replace.value = false })
}

/** The options dialog of the puzzle screens: the board size for the next puzzle, and any extra rows. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun BoardSizeDialog(sizes: List<Int>, size: MutableIntState, onDone: () -> Unit, extra: @Composable () -> Unit = {}) {
    // Dismissing and Done both call onDone; chips write size at once, so the choice stands however
    // the dialog is closed.
    AlertDialog(onDone, confirmButton = { TextButton(onDone) { Text("Done") } }, title = { Text("Board size") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selected chip is the one equal to the current size; a size missing from the
                // list leaves none selected.
                for (side in sizes) FilterChip(side == size.intValue, { size.intValue = side }, { Text("$side × $side") })
            }
            // The size is read only when a new puzzle is made, so the current board keeps its
            // side.
            Text("The new size applies to the next puzzle.", fontSize = 13.sp)
            extra()
        }
    })
}

/** Covers a paused puzzle until Resume. */
@Composable
internal fun PausedOverlay(tint: Color, onResume: () -> Unit) {
    // The background at .9 alpha all but hides the board while paused.
    Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .9f)).clickable(enabled = false) {}, Arrangement.spacedBy(20.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        Txt("⏸", 64.sp, tint)
        Txt("Paused", 34.sp, Color.White, FontWeight.Bold)
        ArcadeButton("Resume", Modifier.width(300.dp), tint, primary = true, onClick = onResume)
    }
}
