package com.belsatra.stevesgames.games

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class SokobanEditorDispose(private val jobState: MutableState<Job?>) : DisposableEffectResult {
    /**
     * Cancels any running job when the effect leaves. A null job needs no action.
     */
    override fun dispose() {
        jobState.value?.cancel()
    }
}
