/*
 * Renders the in-game screen for a logic puzzle with a top bar, a progress and time score row, the
 * board, a status line and the play controls. The layout switches between side-by-side and stacked
 * depending on the available space. Menu and dialog buttons pause the model before setting the
 * shared stats, options or replace flags. Game actions are passed straight to LogicModel. The
 * enablement of each control is derived from the current LogicSave.
 */
package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.core.Sys
import com.belsatra.stevesgames.ui.AccountStatus
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.IconButton
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.Txt

/**
 * The MutableState holders are owned by the caller, and this class only reads or flips them. The
 * flags statsState, optionsState and replaceState are only ever set to true here.
 */
internal class LogicScreenBody(
    private val save: LogicSave?,
    private val model: LogicModel,
    private val onExit: () -> Unit,
    private val kind: LogicKind,
    private val tint: Color,
    private val statsState: MutableState<Boolean>,
    private val optionsState: MutableState<Boolean>,
    private val sizeState: MutableIntState,
    private val conflicts: Set<Int>,
    private val zoomState: MutableState<Boolean>,
    private val replaceState: MutableState<Boolean>,
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Board and side panel next to each other on landscape screens at least 520dp wide
        val wide = maxWidth > maxHeight && maxWidth >= 520.dp
        // Outer padding is 12dp when the width is under 600dp and 22dp otherwise.
        Column(
            Modifier.padding(if (maxWidth < 600.dp) 12.dp else 22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // model.leave runs before onExit, so the model is notified before the screen is
                // left.
                IconButton("‹", buttonSize = 44.dp) { model.leave(); onExit() }
                Txt(kind.title, 30.sp, tint, FontWeight.ExtraBold, Modifier.weight(1f))
                // The stats and options buttons pause the model first, so time presumably does not
                // advance while those panels are open.
                IconButton("📊", buttonSize = 44.dp) { model.pause(); statsState.value = true }
                IconButton("⚙", buttonSize = 44.dp) { model.pause(); optionsState.value = true }
            }
            // The score row uses the loaded puzzle's size and falls back to the selected size when
            // there is no save.
            val side = save?.puzzle?.size ?: sizeState.intValue
            if (wide) {
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                        LogicBoard(model, kind, tint, sizeState.intValue, zoomState.value, conflicts)
                    }
                    // The side panel is 210dp wide below 900dp and 280dp otherwise. It scrolls
                    // vertically so that its contents fit short landscape screens.
                    Column(
                        Modifier.width(if (this@Content.maxWidth < 900.dp) 210.dp else 280.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(if (this@Content.maxHeight < 480.dp) 10.dp else 16.dp),
                    ) {
                        score(kind, save, side, tint)
                        // On screens under 480dp tall, the status line appears only once the
                        // puzzle is completed, and the account status is hidden.
                        if (this@Content.maxHeight >= 480.dp || save?.completed == true) status(conflicts, model)
                        controls(save, tint, model, zoomState, replaceState, sizeState)
                        if (this@Content.maxHeight >= 480.dp) AccountStatus()
                    }
                }
            } else {
                // In the stacked layout, score sits above the board, which takes the remaining
                // height, and status and controls always sit below it.
                score(kind, save, side, tint)
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    LogicBoard(model, kind, tint, sizeState.intValue, zoomState.value, conflicts)
                }
                status(conflicts, model)
                controls(save, tint, model, zoomState, replaceState, sizeState)
            }
        }
    }

    /**
     * With no save, the score shows "0 / side²" and "0:00".
     */
    @Composable private fun score(
        kind: LogicKind,
        save: LogicSave?,
        side: Int,
        tint: Color,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // PATH counts every stored value, while other kinds count only values of zero or more.
            // For example, side 6 with 20 such values shows "20 / 36".
            StatTile(if (kind == LogicKind.PATH) "Connected" else "Filled", when (kind) {
                LogicKind.PATH -> save?.values?.size ?: 0
                else -> save?.values?.count { it >= 0 } ?: 0
            }.let { "$it / ${side * side}" }, Modifier.weight(1f), tint, true)
            val seconds = save?.seconds ?: 0
            // Seconds are split into minutes and a zero-padded remainder, so 125 displays as
            // "2:05".
            StatTile("Time", "%d:%02d".format(seconds / 60, seconds % 60), Modifier.weight(1f), Sys.cyan, true)
        }
    }
    /**
     * With no conflicting cells, the model's own message is shown in white. Any conflict replaces
     * it with the fixed rule warning in pink.
     */
    @Composable private fun status(set: Set<Int>, model: LogicModel) = Txt(
        if (set.isEmpty()) model.message else "Highlighted symbols break the balance or three-in-a-row rule.",
        18.sp,
        if (set.isEmpty()) Color.White else Sys.pink,
        FontWeight.SemiBold,
        Modifier.fillMaxWidth(),
        TextAlign.Center,
    )

    @Composable private fun controls(
        save: LogicSave?,
        tint: Color,
        model: LogicModel,
        zoom: MutableState<Boolean>,
        replace: MutableState<Boolean>,
        sizeState: MutableIntState,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Undo and Hint use save?.completed == false, so they are also disabled when there
                // is no save. Undo additionally needs a non-empty history.
                ArcadeButton("↶", Modifier.weight(1f), tint, enabled = save?.history?.isNotEmpty() == true && !model.paused && save?.completed == false) { model.undo() }
                ArcadeButton("Hint", Modifier.weight(1f), tint, enabled = !model.paused && save?.completed == false) { model.hint() }
                ArcadeButton(if (zoom.value) "−🔍" else "+🔍", Modifier.weight(1f), tint) { zoom.value = !zoom.value }
            }
            // This button is disabled while a puzzle is being generated.
            ArcadeButton(if (save?.completed == true) "Play Another" else "New Puzzle", Modifier.fillMaxWidth(), tint, true, enabled = !model.generating) {
                // An unfinished puzzle is not discarded directly: the model is paused and the
                // replace flag is raised. A completed game, or no save at all, starts a new puzzle
                // at the currently selected size.
                if (save?.completed == false) { model.pause(); replace.value = true } else model.newPuzzle(sizeState.intValue)
            }
        }
    }
}
