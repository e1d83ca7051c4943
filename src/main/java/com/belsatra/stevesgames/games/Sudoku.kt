/*
 * Builds a Compose Sudoku screen around one `SudokuGame` kept with `remember`, with the validation
 * mode and cleanup choice saved through `SteveStore`. `SudokuScreen` owns the game, the setting
 * states and the dialog flags. It advances the game once a second and passes the states to
 * `SudokuLayoutContent`, which picks a side-by-side or stacked layout from the space it gets.
 * `SudokuBoard` draws the grid lines behind 81 clickable cells and sends each tap to
 * `game.tapCell` together with the current validation mode and cleanup flag. Pause and completion
 * overlays, and the new-puzzle and settings dialogs, are composed on top of the board.
 */
package com.belsatra.stevesgames.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.ui.SteveBackdrop
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.GameHeader
import com.belsatra.stevesgames.ui.Txt
import kotlinx.coroutines.delay
import org.json.JSONArray
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.ui.text.style.TextAlign
import com.belsatra.stevesgames.ui.AccountStatus
import com.belsatra.stevesgames.ui.Haptics
import com.belsatra.stevesgames.ui.MessageBanner
import com.belsatra.stevesgames.ui.StatTile

/**
 * Reads each element by index with `getInt`, so an element that is not a number makes `getInt`
 * throw, and an empty array gives an empty list.
 */
fun JSONArray.ints(): List<Int> = (0 until length()).map { getInt(it) }
/**
 * Every element must itself be an array, and repeated numbers collapse in `toSet`; for example
 * `[[1,2,2],[]]` becomes `[{1,2}, {}]`.
 */
fun JSONArray.noteSets(): List<Set<Int>> = (0 until length()).map { getJSONArray(it).ints().toSet() }

@Composable
fun SudokuScreen(onExit: () -> Unit) {
    val game = remember { SudokuGame() }
    // The stored enum name is matched against the entries, and a missing or unknown name falls
    // back to `Relaxed`. The `MutableState` object itself is kept so it can be handed to
    // `SudokuLayoutContent`, which reads `.value` there.
    val validationState = remember { mutableStateOf(SudokuValidation.entries.firstOrNull { it.name == SteveStore.getSetting("sudoku.validation", "Relaxed") } ?: SudokuValidation.Relaxed) }
    var validation by validationState
    val autoCleanupState = remember { mutableStateOf(SteveStore.getBool("sudoku.auto-cleanup", true)) }
    var autoCleanup by autoCleanupState
    var settings by remember { mutableStateOf(false) }
    val newGameState = remember { mutableStateOf(false) }
    var newGame by newGameState
    // Keyed on `Unit`, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves. It calls `tick` every second whether or not the game is paused.
    LaunchedEffect(Unit) { while (true) { delay(1000); game.tick() } }

    SteveBackdrop {
        Column(Modifier.fillMaxSize()) {
            GameHeader("Sudoku", game.difficulty.title, "▩", onExit) { TextButton(onClick = { settings = true }) { Text("⚙") } }
            // `BoxWithConstraints` supplies the `maxWidth` and `maxHeight` that `Content` needs,
            // and `with` makes the layout object the dispatch receiver for that extension.
            BoxWithConstraints(Modifier.fillMaxSize().navigationBarsPadding()) { with(SudokuLayoutContent(game, validationState, autoCleanupState, newGameState)) { Content() } }
        }
        // Composed after the main column so it draws over the board. If the game is both paused
        // and complete, the completion overlay below is drawn over this one.
        if (game.paused) Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .9f)).clickable(enabled = false) {}, Arrangement.spacedBy(20.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) { Txt("⏸", 64.sp, SteveColors.mint); Txt("Paused", 34.sp, Color.White, FontWeight.Bold); ArcadeButton("Resume", Modifier.width(300.dp), primary = true, onClick = game::togglePause) }
        // New Puzzle only raises the difficulty dialog; the game itself is restarted from that
        // dialog's buttons.
        if (game.complete) Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .88f)).clickable(enabled = false) {}, Arrangement.spacedBy(18.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) { Txt("✔", 64.sp, SteveColors.gold); Txt("Puzzle Complete", 34.sp, Color.White, FontWeight.Bold); Txt("${game.difficulty.title} · ${game.formattedTime} · ${game.hints} hints", 20.sp, Color.White); ArcadeButton("New Puzzle", Modifier.width(300.dp), primary = true, onClick = { newGame = true }) }
    }
    // Each difficulty button closes the dialog before calling `newGame`. The confirm slot is
    // empty, so the difficulty entries and Cancel are the only actions.
    if (newGame) AlertDialog(onDismissRequest = { newGame = false }, title = { Text("New Puzzle") }, text = { Column { SudokuDifficulty.entries.forEach { d -> TextButton(onClick = { newGame = false; game.newGame(d) }) { Text(d.title) } } } }, confirmButton = {}, dismissButton = { TextButton(onClick = { newGame = false }) { Text("Cancel") } })
    if (settings) AlertDialog(onDismissRequest = { settings = false }, title = { Text("Settings") }, text = { Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The switch passes its new value straight to `updateAutoPencil`.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Auto Pencil", Modifier.weight(1f)); Switch(game.autoPencil, game::updateAutoPencil) }
        // The switch's new value is ignored and `togglePencil` flips the mode, so this relies on
        // `game.notesMode` matching what the switch shows.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Pencil mode", Modifier.weight(1f)); Switch(game.notesMode, { game.togglePencil() }) }
        // Disabled while Auto Pencil is on. Each change is written to the store at once under the
        // same key that is read when the screen opens.
        Row(verticalAlignment = Alignment.CenterVertically) { Text("Clean related pencil marks", Modifier.weight(1f)); Switch(autoCleanup, { autoCleanup = it; SteveStore.setBool("sudoku.auto-cleanup", it) }, enabled = !game.autoPencil) }
        Text("Tap 1–9 to highlight only. With Pencil on, matching candidate squares glow. With Pencil off, matching entered answers glow. Tap an editable square to apply the selected number. Tap the selected number again to clear the highlight.", fontSize = 13.sp)
        // Stores the enum `name`, which is the form the startup lookup above matches against.
        Text("Validation"); SudokuValidation.entries.forEach { v -> Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(validation == v, { validation = v; SteveStore.setSetting("sudoku.validation", v.name) }); Text(v.title) } }
        // Check and Pause/Resume close the dialog after acting. New Game closes settings and then
        // opens the difficulty dialog, so the two dialogs never show together.
        TextButton(onClick = { game.check(); settings = false }) { Text("Check") }; TextButton(onClick = { game.togglePause(); settings = false }) { Text(if (game.paused) "Resume" else "Pause") }; TextButton(onClick = { settings = false; newGame = true }) { Text("New Game") }
        Text(game.difficulty.techniques, fontSize = 13.sp)
    } }, confirmButton = { TextButton(onClick = { settings = false }) { Text("Close") } })
}

@Composable
private fun SudokuBoard(game: SudokuGame, validation: SudokuValidation, autoCleanup: Boolean, modifier: Modifier) {
    val faint = Color.White.copy(alpha = .18f)
    // Lines are spaced by `size.width / 9` on both axes, which matches the cells only when the
    // board is square; both callers pass a square size or `aspectRatio(1f)`.
    BoxWithConstraints(modifier.background(Color(0.035f, 0.1f, 0.16f), RoundedCornerShape(12.dp)).drawBehind {
        val cell = size.width / 9
        // Draws ten thin lines each way, at every cell edge from 0 to 9.
        for (i in 0..9) { val p = i*cell; drawLine(faint, Offset(p,0f), Offset(p,size.height), 1f); drawLine(faint, Offset(0f,p), Offset(size.width,p), 1f) }
        // Redraws every third edge thicker; a 360 px board has cells of 40 px and thick lines at
        // 0, 120, 240 and 360.
        for (i in 0..9 step 3) { val p = i*cell; drawLine(SteveColors.mint.copy(alpha=.85f), Offset(p,0f), Offset(p,size.height), 4f); drawLine(SteveColors.mint.copy(alpha=.85f), Offset(0f,p), Offset(size.width,p), 4f) }
    }) {
        // Cell size comes from the smaller side so that nine cells fit in both directions.
        val cell = minOf(maxWidth, maxHeight) / 9
        val density = LocalDensity.current
        // Converts a Dp size into a font size for the current density
        fun sp(value: Dp): TextUnit = with(density) { value.toSp() }
        Column {
            for (r in 0..8) Row {
                for (c in 0..8) {
                    // Row-major index: row 2, column 4 gives 2*9+4 = 22.
                    val index = r*9+c
                    val sel = game.selected == index
                    val number = game.isNumberHighlighted(index)
                    // Marks a cell wrong only in Check mode, and only when it holds a digit that
                    // differs from `solution`; empty cells are never marked.
                    val wrong = validation == SudokuValidation.Check && game.grid[index] != 0 && game.grid[index] != game.solution[index]
                    // Background priority is wrong first, then a highlighted number, then the
                    // selection.
                    Box(Modifier.size(cell).background(when {
                        wrong -> SteveColors.coral.copy(alpha=.3f)
                        number -> SteveColors.gold.copy(alpha=.33f)
                        sel -> SteveColors.mint.copy(alpha=.16f)
                        else -> Color.Transparent
                    }).then(when {
                        // Border priority is the reverse of the fill: selection wins over the
                        // highlight, and a wrong cell gets no border of its own.
                        sel -> Modifier.border(2.dp, SteveColors.mint)
                        number -> Modifier.border(1.5.dp, SteveColors.gold.copy(alpha=.7f))
                        else -> Modifier
                    }).clickable { game.tapCell(index, validation, autoCleanup) }, contentAlignment = Alignment.Center) {
                        // The digit is 56% of the cell height with a 12 dp floor. It is gold when
                        // highlighted, mint when the puzzle had a 0 there (player entry), and
                        // ivory for givens.
                        if (game.grid[index] != 0) Txt(game.grid[index].toString(), sp((cell*.56f).coerceAtLeast(12.dp)), if (number) SteveColors.gold else if (game.puzzle[index]==0) SteveColors.mint else SteveColors.ivory, FontWeight.Bold)
                        else {
                            // Smaller cells get a thinner inset so that the three note slots keep
                            // more room.
                            val pad = if (cell < 50.dp) 1.dp else 4.dp
                            // A 45 dp cell gets 1 dp padding and slots of (45 − 2) / 3 ≈ 14.33 dp.
                            val slot = (cell - pad*2) / 3f
                            // Note n sits at column (n−1)%3 and row (n−1)/3 of a 3×3 grid offset
                            // from the top-left. So 5 lands in the centre and 7 at the bottom
                            // left.
                            game.notes[index].forEach { n ->
                                val activeNote = game.notesMode && game.activeNumber == n
                                Box(
                                    Modifier
                                        .offset(
                                            pad + slot * ((n - 1) % 3),
                                            pad + slot * ((n - 1) / 3)
                                        )
                                        .size(slot)
                                        .align(Alignment.TopStart)
                                        .background(if (activeNote) SteveColors.gold else Color.Transparent, RoundedCornerShape(3.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Text is 80% of the slot. When a number is active in pencil
                                    // mode, the non-matching notes dim to 0.65 alpha so the gold
                                    // one stands out.
                                    Txt(
                                        n.toString(),
                                        sp(slot * .8f),
                                        if (activeNote) Color.Black else Color.White.copy(alpha = if (game.activeNumber != null && game.notesMode) .65f else .9f),
                                        if (activeNote) FontWeight.Black else FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Holds the `MutableState` objects rather than their values, so each read happens inside `Content`
 * and follows later changes.
 */
class SudokuLayoutContent(
    private val game: SudokuGame,
    private val validation: MutableState<SudokuValidation>,
    private val autoCleanup: MutableState<Boolean>,
    private val newGame: MutableState<Boolean>
) {
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Wide needs at least 550×390 dp and a width more than 1.12 times the height. For example,
        // 800×400 qualifies (800 > 448), while 600×600 falls through to the stacked layout.
        val wide = maxWidth >= 550.dp && maxHeight >= 390.dp && maxWidth > maxHeight * 1.12f
        if (wide) {
            val narrow = maxWidth < 740.dp
            // The board takes the smaller of the height minus 16 dp and the width minus the side
            // column's reserve. At 800×400 that is min(384, 450) = 384 dp, and at 600×400 (narrow)
            // it is min(384, 400) = 384 dp.
            val boardSize = minOf(maxHeight - 16.dp, maxWidth - if (narrow) 200.dp else 350.dp)
            Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                SudokuBoard(game, validation.value, autoCleanup.value, Modifier.size(boardSize))
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    // On wide screens the stats lead the side column. On narrow ones they move
                    // below the banner at the line further down.
                    if (!narrow) status()
                    // Three columns give three rows of digits with no check key; the tools split
                    // into two or four per row.
                    pencil(); keypad(3); tools(if (narrow) 2 else 4)
                    MessageBanner(game.activeNumber?.let { "Highlighting $it" } ?: "Choose a number", game.message)
                    if (narrow) status()
                    if (!narrow) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        ArcadeButton("New Puzzle", Modifier.weight(1f), primary = true, onClick = { newGame.value = true })
                        ArcadeButton("Pause", Modifier.weight(1f), SteveColors.mint, onClick = game::togglePause)
                    }
                    AccountStatus()
                }
            }
        } else {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // The stacked layout uses `keypad(5)`, which adds the check key and gives two rows
                // of five.
                status(); SudokuBoard(game, validation.value, autoCleanup.value, Modifier.fillMaxWidth().aspectRatio(1f)); pencil(); keypad(5); tools(4)
                Txt(game.message, 17.sp, SteveColors.mint, FontWeight.Medium, Modifier.fillMaxWidth().padding(vertical = 6.dp), TextAlign.Center)
                AccountStatus()
            }
        }
    }

    @Composable private fun status() {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Time, Mistakes and Hints share the row equally through `weight(1f)`.
            StatTile("Time", game.formattedTime, Modifier.weight(1f), SteveColors.mint, true)
            StatTile("Mistakes", "${game.mistakes}", Modifier.weight(1f), SteveColors.coral, true)
            StatTile("Hints", "${game.hints}", Modifier.weight(1f), compact = true)
        }
    }
    @Composable private fun pencil() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Pressed state mirrors `notesMode`, and tapping toggles it through the game.
            ArcadeButton(if (game.notesMode) "✎ Pencil On" else "✎ Pencil Off", Modifier.weight(1f), SteveColors.mint, game.notesMode, height = 48.dp, onClick = game::togglePencil)
            Row(Modifier.weight(1f).heightIn(min = 48.dp).background(SteveColors.mint.copy(.13f), RoundedCornerShape(14.dp)).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Txt("Auto Pencil", 16.sp, Color.White, FontWeight.Bold, Modifier.weight(1f)); Switch(game.autoPencil, game::updateAutoPencil)
            }
        }
    }
    /**
     * `columns` sets the keys per row and also decides whether the check key appears.
     */
    @Composable private fun keypad(columns: Int) {
        // Only five columns add a 0, which the loop below draws as the check key instead of a
        // digit.
        val values = (1..9).toList() + if (columns == 5) listOf(0) else emptyList()
        values.chunked(columns).forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            row.forEach { n -> if (n == 0) ArcadeButton("✓", Modifier.weight(1f), height = 48.dp, onClick = game::check)
                else { val active = game.activeNumber == n; ArcadeButton("$n", Modifier.weight(1f), if (active) SteveColors.gold else SteveColors.mint, active, height = 48.dp, textSize = 28.sp) { game.chooseNumber(n); Haptics.selection() } } }
            // Fills a short last row with spacers so the keys keep the same width. For example,
            // nine keys in four columns would leave one key and three spacers.
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }; Spacer(Modifier.height(6.dp)) }
    }
    // canUndo and canRedo are not snapshot state: the row is re-read whenever Content recomposes.
    @Composable @NonSkippableComposable private fun tools(columns: Int) {
        // Undo and Redo are enabled from the game's flags, and Erase needs a selected cell. The
        // hint button stays enabled and becomes Apply once `hintStage` reaches 3, switching its
        // action from `requestHint` to `applyHint`.
        val buttons = listOf(
            Triple("↶ Undo", game.canUndo, game::undo),
            Triple("↷ Redo", game.canRedo, game::redo),
            Triple("⌫ Erase", game.selected != null, game::clear),
            Triple(if (game.hintStage >= 3) "💡 Apply" else "💡 Hint", true) { if (game.hintStage >= 3) game.applyHint() else game.requestHint() }
        )
        buttons.chunked(columns).forEach { row -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Colour is chosen from the label text, so renaming the hint labels would also change
            // their colour.
            row.forEach { (label, enabled, action) -> ArcadeButton(label, Modifier.weight(1f), if (label.contains("Hint") || label.contains("Apply")) SteveColors.gold else SteveColors.mint, enabled = enabled, height = 50.dp, textSize = 16.sp, onClick = action) }
        }; Spacer(Modifier.height(6.dp)) }
    }
}
