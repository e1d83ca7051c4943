package com.belsatra.stevesgames.games

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

@Composable
internal fun androidx.compose.foundation.layout.BoxWithConstraintsScope.SokobanEditorBoardBox(
    w: Int,
    h: Int,
    zoom: MutableState<Boolean>,
    draft: MutableState<SokobanLevel>,
    job: MutableState<Job?>,
    verifying: MutableState<Boolean>,
    history: MutableState<List<List<String>>>,
    brush: MutableState<SokobanBrush>,
    status: MutableState<String>
) {
    // Zoom fixes cells at 66dp. Otherwise cells fill the width but stay within 44–66dp, so wide
    // grids scroll sideways. Example: maxWidth 400dp, w 12 gives 33dp, raised to 44dp.
    val cell = if (zoom.value) 66.dp else maxOf(44.dp, minOf(66.dp, maxWidth / w))
    Box(Modifier.horizontalScroll(rememberScrollState()).heightIn(max = cell * h), contentAlignment = Alignment.TopStart) {
        SokobanBoardCanvas(
            draft.value.rows, null, emptySet(), true, Modifier.size(cell * w, cell * h),
            onTap = { index ->
                changed(job, verifying, history, draft)
                draft.value = draft.value.copy(rows = SokobanBrush.paint(draft.value.rows, index, brush.value))
                status.value = brush.value.label + " placed. Verify when your design is ready."
            }
        )
    }
}
