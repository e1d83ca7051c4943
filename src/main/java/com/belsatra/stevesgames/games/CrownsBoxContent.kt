/*
 * Lays out the Crowns game screen: a header with exit, stats and options buttons, then the score
 * tiles, the board, a status message and the move controls. Content reads the constraints it is
 * given and picks either a landscape row, with the board on the left and a scrolling side panel on
 * the right, or a stacked portrait column. The class keeps no state of its own. It reads the model
 * and the save, flips the shared zoom, replace, options and stats flags, and reads the board size.
 * Each button that raises a dialog flag pauses the model first.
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
import com.belsatra.stevesgames.ui.AccountStatus
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.IconButton
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt

/**
 * A null save disables Undo and Hint, shows 0:00 time, and makes the main button start a new
 * puzzle at once.
 */
class CrownsBoxContent(
    private val save: CrownsSave?,
    private val model: CrownsModel,
    private val zoom: MutableState<Boolean>,
    private val replace: MutableState<Boolean>,
    private val options: MutableState<Boolean>,
    private val stats: MutableState<Boolean>,
    private val size: MutableIntState,
    private val onExit: () -> Unit
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
            // Only matters in the wide layout: below 850dp the side panel narrows to 190dp and
            // Undo shows an icon label.
            val compactSide = maxWidth < 850.dp
            // For example, 800x400 counts as wide, while 500x300 stays portrait because it is
            // under 520dp, even though it is landscape.
            val wide = maxWidth > maxHeight && maxWidth >= 520.dp
            Column(Modifier.padding(if (maxWidth < 600.dp) 12.dp else 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.CenterVertically) {
                    // Cancels any puzzle generation in progress before leaving the screen.
                    IconButton("‹", buttonSize=44.dp) { model.cancelGeneration(); onExit() }
                    Txt("♛ Crowns", 28.sp, SteveColors.gold, FontWeight.ExtraBold, Modifier.weight(1f))
                    // Pauses the model before raising the stats flag; the options button keeps the
                    // same order.
                    IconButton("📊", buttonSize=44.dp) { model.pause(); stats.value = true }
                    IconButton("⚙", buttonSize=44.dp) { model.pause(); options.value = true }
                }
                // Landscape: board on the left, scrollable side panel on the right
                if (wide) Row(Modifier.weight(1f), horizontalArrangement=Arrangement.spacedBy(18.dp), verticalAlignment=Alignment.Top) {
                    Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment=Alignment.Center) { CrownsBoard(model, size.intValue, zoom.value) }
                    Column(Modifier.width(if (compactSide) 190.dp else 260.dp).verticalScroll(rememberScrollState()), verticalArrangement=Arrangement.spacedBy(14.dp)) {
                        score(model, save, size); message(model); controls(save, model, zoom, replace, size, compactSide); AccountStatus()
                    }
                } else {
                    score(model, save, size)
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment=Alignment.Center) { CrownsBoard(model, size.intValue, zoom.value) }
                    message(model); controls(save, model, zoom, replace, size, false)
                }
        }
    }

    @Composable
    private fun score(model: CrownsModel, save: CrownsSave?, size: MutableIntState) {
        Row(horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
            // The total comes from the saved puzzle's size and falls back to the chosen board size
            // without a save, so 3 crowns on size 8 shows "3 / 8".
            StatTile("Crowns", "${model.crowns.size} / ${save?.puzzle?.size ?: size.intValue}", Modifier.weight(1f), SteveColors.gold, true)
            // Shows minutes and zero-padded seconds, so 125 seconds becomes "2:05".
            val seconds = save?.seconds ?: 0; StatTile("Time", "%d:%02d".format(seconds/60, seconds%60), Modifier.weight(1f), SteveColors.mint, true)
        }
    }

    /**
     * Any conflict replaces the model's message with the red-crown warning, drawn in coral instead
     * of white.
     */
    @Composable
    private fun message(model: CrownsModel) { Txt(if (model.conflicts.isEmpty()) model.message else "Crowns in red conflict. Give each crown its own space.", 18.sp, color = if (model.conflicts.isEmpty()) Color.White else SteveColors.coral, FontWeight.SemiBold, Modifier.fillMaxWidth(), align=TextAlign.Center) }

    @Composable
    private fun controls(save: CrownsSave?, model: CrownsModel, zoom: MutableState<Boolean>, replace: MutableState<Boolean>, size: MutableIntState, compact: Boolean) {
        Column(verticalArrangement=Arrangement.spacedBy(9.dp)) {
            Row(horizontalArrangement=Arrangement.spacedBy(9.dp), verticalAlignment=Alignment.Top) {
                // Undo needs a save with history, a model that is not paused, and a puzzle that is
                // not completed.
                ArcadeButton(if (compact) "↶" else "Undo", Modifier.weight(1f), SteveColors.mint, enabled = save != null && save.history.isNotEmpty() && !model.paused && !save.completed){ model.undo() }
                ArcadeButton("Hint", Modifier.weight(1f), SteveColors.mint, enabled=!model.paused && save != null && !save.completed) { model.hint() }
                // The zoom toggle is always enabled; CrownsBoard reads the flag in Content.
                ArcadeButton(if (zoom.value) "−🔍" else "+🔍", Modifier.weight(1f), SteveColors.mint) { zoom.value = !zoom.value }
            }
            // Disabled while a puzzle is generating, so no second request starts meanwhile.
            ArcadeButton(if (save != null && save.completed) "Next Kingdom" else "New Puzzle", Modifier.fillMaxWidth(), primary=true, enabled=!model.generating) {
                // An unfinished puzzle is never dropped directly: the model pauses and the replace
                // flag is raised instead. A completed puzzle or a missing save starts a new puzzle
                // at the current size.
                if (save != null && !save.completed) { model.pause(); replace.value = true } else model.newPuzzle(size.intValue)
            }
        }
    }
}
