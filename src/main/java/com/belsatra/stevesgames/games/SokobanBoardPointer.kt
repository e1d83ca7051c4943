package com.belsatra.stevesgames.games

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

internal suspend fun AwaitPointerEventScope.awaitBoardTap(
    width: Int, height: Int, editable: Boolean,
    onSwipe: (Dir) -> Unit, onTap: (Int) -> Unit
) {
    val down = awaitFirstDown(pass = PointerEventPass.Initial)
    var end = down.position
    // Follow the pointer until it is released.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull() ?: break
        end = change.position
        if (!change.pressed) break
    }
    // Square cells sized so the whole grid fits, centred in the area. Example: 600×400 area, 10×5
    // grid gives cell 60, x0 0, y0 50.
    val cell = min(size.width / width.toFloat(), size.height / height.toFloat())
    val x0 = (size.width - width * cell) / 2f
    val y0 = (size.height - height * cell) / 2f
    val dx = end.x - down.position.x
    val dy = end.y - down.position.y
    // Outside the editor a long enough drag counts as a swipe instead of a tap.
    if (!editable && max(abs(dx), abs(dy)) > 22f) {
        onSwipe(if (abs(dx) > abs(dy)) if (dx > 0) Dir.RIGHT else Dir.LEFT else if (dy > 0) Dir.DOWN else Dir.UP)
        return
    }
    // Uses the release point. floor keeps points left of or above the grid negative so the range
    // check drops them. max(1f, cell) avoids dividing by zero.
    val col = floor((end.x - x0) / max(1f, cell)).toInt()
    val row = floor((end.y - y0) / max(1f, cell)).toInt()
    if (col in 0 until width && row in 0 until height) onTap(row * width + col)
}
