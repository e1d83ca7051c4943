package com.belsatra.stevesgames.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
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
import com.belsatra.stevesgames.ui.Haptics
import com.belsatra.stevesgames.ui.MessageBanner
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt

class SudokuLayoutContent(
    private val game: SudokuGame,
    private val validation: MutableState<SudokuValidation>,
    private val autoCleanup: MutableState<Boolean>,
    private val newGame: MutableState<Boolean>
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Wide layout needs at least 550×390 dp and a width more than 12% greater than the height.
        // For example, 800×600 qualifies because 800 > 672, but 640×600 stacks vertically.
        val wide = maxWidth >= 550.dp && maxHeight >= 390.dp && maxWidth > maxHeight * 1.12f
        if (wide) {
            val narrow = maxWidth < 740.dp
            // The board stays square. Height loses the 8 dp padding on both sides, and width keeps
            // 200 or 350 dp for the side column. For example, at 700×500 (narrow) the size is
            // min(484, 500) = 484 dp.
            val boardSize = minOf(maxHeight - 16.dp, maxWidth - if (narrow) 200.dp else 350.dp)
            Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                SudokuBoard(game, validation.value, autoCleanup.value, Modifier.size(boardSize))
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    // Non-narrow shows stats at the top of the side column. Narrow moves them
                    // below the banner, and only non-narrow gets the New Puzzle/Pause row.
                    if (!narrow) status()
                    pencil(); keypad(3); tools(if (narrow) 2 else 4)
                    MessageBanner(game.activeNumber?.let { "Highlighting $it" } ?: "Choose a number", game.message)
                    if (narrow) status()
                    if (!narrow) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // This only raises the shared flag. Whoever owns `newGame` must start the
                        // puzzle.
                        ArcadeButton("New Puzzle", Modifier.weight(1f), selected = true, onClick = { newGame.value = true })
                        ArcadeButton("Pause", Modifier.weight(1f), SteveColors.mint, onClick = game::togglePause)
                    }
                    AccountStatus()
                }
            }
        } else {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                status(); SudokuBoard(game, validation.value, autoCleanup.value, Modifier.fillMaxWidth().aspectRatio(1f)); pencil(); keypad(5); tools(4)
                Txt(game.message, 17.sp, SteveColors.mint, FontWeight.Medium, Modifier.fillMaxWidth().padding(vertical = 6.dp), TextAlign.Center)
                AccountStatus()
            }
        }
    }

    @Composable private fun status() {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            StatTile("Time", game.formattedTime, Modifier.weight(1f), SteveColors.mint, true)
            StatTile("Mistakes", "${game.mistakes}", Modifier.weight(1f), SteveColors.coral, true)
            StatTile("Hints", "${game.hints}", Modifier.weight(1f), compact = true)
        }
    }
    @Composable private fun pencil() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ArcadeButton(if (game.notesMode) "✎ Pencil On" else "✎ Pencil Off", Modifier.weight(1f), SteveColors.mint, game.notesMode, minHeight = 48.dp, onClick = game::togglePencil)
            Row(Modifier.weight(1f).heightIn(min = 48.dp).background(SteveColors.mint.copy(.13f), RoundedCornerShape(14.dp)).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt("Auto Pencil", 16.sp, Color.White, FontWeight.Bold, Modifier.weight(1f)); Switch(game.autoPencil, game::updateAutoPencil)
            }
        }
    }
    @Composable private fun keypad(columns: Int) {
        // With 5 columns, 0 is appended and rendered as the ✓ check button, giving two rows of 5.
        // Any other column count shows only 1–9 with no check button.
        val values = (1..9).toList() + if (columns == 5) listOf(0) else emptyList()
        values.chunked(columns).forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            row.forEach { n -> if (n == 0) ArcadeButton("✓", Modifier.weight(1f), minHeight = 48.dp, onClick = game::check)
                else { val active = game.activeNumber == n; ArcadeButton("$n", Modifier.weight(1f), if (active) SteveColors.gold else SteveColors.mint, active, minHeight = 48.dp, fontSize = 28.sp) { game.chooseNumber(n); Haptics.selection() } } }
            // Weighted spacers pad a short last row so its buttons match the width of full rows.
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }; Spacer(Modifier.height(6.dp)) }
    }
    @Composable private fun tools(columns: Int) {
        val buttons = listOf(
            Triple("↶ Undo", game.canUndo, game::undo),
            Triple("↷ Redo", game.canRedo, game::redo),
            Triple("⌫ Erase", game.selected != null, game::clear),
            Triple(if (game.hintStage >= 3) "💡 Apply" else "💡 Hint", true) { if (game.hintStage >= 3) game.applyHint() else game.requestHint() }
        )
        // Two columns split the four tools into two rows of two, and four columns fit them in one
        // row.
        buttons.chunked(columns).forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Gold is picked by label text, so renaming the hint labels changes their colour.
            row.forEach { (label, enabled, action) -> ArcadeButton(label, Modifier.weight(1f), if (label.contains("Hint") || label.contains("Apply")) SteveColors.gold else SteveColors.mint, enabled = enabled, minHeight = 50.dp, fontSize = 16.sp, onClick = action) }
        }; Spacer(Modifier.height(6.dp)) }
    }
}
