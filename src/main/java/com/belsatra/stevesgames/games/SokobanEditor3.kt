package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * All editor state is owned by the caller. This only paints the full-screen backdrop and forwards
 * each value unchanged.
 */
@Composable
fun SokobanEditor3(
    close:     () -> Unit,
    save:      (SokobanLevel) -> Unit,
    draft:     MutableState<SokobanLevel>,
    saved:     MutableState<SokobanLevel>,
    closeAsk:  MutableState<Boolean>,
    status:    MutableState<String>,
    brush:     MutableState<SokobanBrush>,
    zoom:      MutableState<Boolean>,
    job:       MutableState<Job?>,
    verifying: MutableState<Boolean>,
    history:   MutableState<List<List<String>>>,
    width:     MutableIntState,
    height:    MutableIntState,
    resize:    MutableState<Boolean>,
    scope:     CoroutineScope,
    play:      (SokobanLevel) -> Unit,
) {
    // Dark navy backdrop behind the editor
    val background = Color(0.03f, 0.06f, 0.13f)
    Surface(modifier = Modifier.fillMaxSize(), color = background) {
        // Arguments are positional, and several share a type, so a swapped order would still
        // compile. Keep this order matched to SokobanEditorContent's parameters.
        SokobanEditorContent(
            close, save, draft, saved, closeAsk, status, brush, zoom, job,
            verifying, history, width, height, resize, scope, play,
        )
    }
}
