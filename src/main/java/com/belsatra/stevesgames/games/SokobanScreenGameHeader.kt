package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.belsatra.stevesgames.ui.IconButton

@Composable
fun RowScope.SokobanScreenGameHeader(
    game: SokobanGame,
    library: MutableState<Boolean>,
    menu: MutableState<Boolean>,
    editor: MutableState<SokobanLevel?>,
    help: MutableState<Boolean>,
    stats: MutableState<Boolean>,
) {
    // As with the new-level item, the search is cancelled before the library opens.
    IconButton("\u25a6", size = 44.dp) {
        game.cancelSearch(); library.value = true
    }
    // The Box anchors the dropdown to the overflow button.
    Box {
        IconButton("\u22ef", size = 44.dp) { menu.value = true }
        // Dismissing resets the flag so the next tap can reopen the menu.
        DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
            SokobanScreenMenuItems(game, menu, editor, help, stats)
        }
    }
}
