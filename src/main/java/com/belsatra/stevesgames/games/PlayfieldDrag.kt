package com.belsatra.stevesgames.games

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.dragPlayfield(engine: ArcadeEngine) {
  var drag = Offset.Zero
  // Fires once, when the drag ends, if the larger axis total reaches 16 px; for example, (20, -5)
  // gives right.
  detectDragGestures(
    onDragStart = { drag = Offset.Zero },
    onDragEnd = {
      if (maxOf(kotlin.math.abs(drag.x), kotlin.math.abs(drag.y)) >= 16f) {
        // Ties go vertical.
        val direction = if (kotlin.math.abs(drag.x) > kotlin.math.abs(drag.y)) {
          if (drag.x > 0f) "right" else "left"
        } else {
          if (drag.y > 0f) "down" else "up"
        }
        engine.press(direction, true)
      }
    },
    onDrag = { change, amount ->
      change.consume()
      drag += amount
    },
  )
}
