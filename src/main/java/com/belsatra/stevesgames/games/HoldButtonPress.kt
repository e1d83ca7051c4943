package com.belsatra.stevesgames.games

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.belsatra.stevesgames.ui.Haptics

private suspend fun PressGestureScope.holdPress(
  down: MutableState<Boolean>,
  onChange: (Boolean) -> Unit,
  offset: Offset,
) {
  // The finally block runs even when the press is cancelled, so down and onChange always end up
  // false.
  try {
    down.value = true
    Haptics.selection()
    onChange(true)
    awaitRelease()
  } finally {
    down.value = false
    onChange(false)
  }
}
