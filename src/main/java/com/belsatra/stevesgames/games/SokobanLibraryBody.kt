package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun SokobanLibraryBody(
    onEdit: (SokobanLevel) -> Unit,
    game: SokobanGame,
    onClose: () -> Unit,
    custom: MutableState<Boolean>,
    onSelect: (SokobanLevel) -> Unit,
) {
    // The insets keep the library clear of the status and navigation bars. Constraints are
    // measured on the space left after them.
    BoxWithConstraints(modifier = Modifier.statusBarsPadding().navigationBarsPadding()) {
        SokobanLibraryBoxContent(onEdit, game, onClose, custom, onSelect)
    }
}
