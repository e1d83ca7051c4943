package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.SokobanScreenMenuItems(
    game: SokobanGame,
    menu: MutableState<Boolean>,
    editor: MutableState<SokobanLevel?>,
    help: MutableState<Boolean>,
    stats: MutableState<Boolean>,
) {
    // Closes the menu and cancels the game's search before a fresh draft opens the editor.
    DropdownMenuItem(
        text = { SokobanMenuLabelNew() },
        onClick = {
            menu.value = false; game.cancelSearch(); editor.value = SokobanLevel.draft()
        },
    )
    // Each item clears the menu flag itself, because expansion is driven only by that state.
    DropdownMenuItem(text = { SokobanMenuLabelHelp() }, onClick = { menu.value = false; help.value = true })
    DropdownMenuItem(text = { SokobanMenuLabelHistory() }, onClick = { menu.value = false; stats.value = true })
}
