package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.BoxWithConstraintsScope

private fun BoxWithConstraintsScope.resizePlayfield(engine: ArcadeEngine) {
  // maxWidth and maxHeight are the Dp upper bounds of the incoming constraints.
  engine.resize(maxWidth, maxHeight)
}
