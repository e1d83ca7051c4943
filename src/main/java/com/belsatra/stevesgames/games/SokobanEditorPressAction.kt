/*
 * Wraps five shared Compose state holders in a no-argument function object; each call hands them
 * all to resetEditor.
 */
package com.belsatra.stevesgames.games

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class SokobanEditorPressAction(
    private val draft: MutableState<SokobanLevel>,
    private val job: MutableState<Job?>,
    private val history: MutableState<List<List<String>>>,
    private val brush: MutableState<SokobanBrush>,
    private val status: MutableState<String>
) : () -> Unit {
    /**
     * Passes the holders themselves, not their current values, so resetEditor reads and writes the
     * live state at call time.
     */
    override fun invoke() = resetEditor(draft, job, history, brush, status)
}
