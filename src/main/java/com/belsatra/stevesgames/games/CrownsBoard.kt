/*
 * Draws a Crowns board on a square canvas and turns taps and long presses into calls to
 * CrownsModel.mark. With no saved puzzle it draws only a faint empty grid of the requested side.
 * With a puzzle it fills each square by region, thickens edges where neighbouring regions differ,
 * and draws crowns, × marks and auto-cross hints from the saved marks. Gestures and drawing share
 * one mapping between pixels and row-major square indices: the canvas width divided by n, with
 * cellAt for touches.
 */
package com.belsatra.stevesgames.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import com.belsatra.stevesgames.ui.SteveColors

/**
 * A region id picks its colour modulo the list size, so an eleventh region reuses the first
 * colour; region 12, for example, gets index 2.
 */
private val regionColors = listOf(
    Color(0.96f, 0.62f, 0.55f), Color(0.98f, 0.80f, 0.45f), Color(0.62f, 0.86f, 0.60f), Color(0.52f, 0.78f, 0.95f),
    Color(0.75f, 0.66f, 0.95f), Color(0.95f, 0.66f, 0.85f), Color(0.55f, 0.88f, 0.84f), Color(0.86f, 0.86f, 0.62f),
    Color(0.80f, 0.72f, 0.62f), Color(0.70f, 0.76f, 0.82f),
)

/**
 * Regions coloured, thick borders between regions; × marks, crowns (red in conflict) and, with
 * auto-cross on, a faint × on squares ruled out by a crown. Tap cycles a mark; a long press crowns.
 */
@Composable
fun CrownsBoard(model: CrownsModel, size: Int, zoomed: Boolean) {
    val save = model.saved
    // A saved puzzle fixes the side, so a size picked in the options changes only the empty board
    // until a new puzzle is made.
    val n = save?.puzzle?.size ?: size
    val measurer = rememberTextMeasurer()
    val conflicts = model.conflicts
    ZoomBox(zoomed) { side ->
        Canvas(Modifier.size(side).testTag("board").pointerInput(model, n) {
            // Only the long press passes true to mark, which is the crowning path; a plain tap
            // calls mark with its default.
            detectTapGestures(onLongPress = { p -> cellAt(p, this.size.width.toFloat(), n)?.let { model.mark(it, true) } }) { p ->
                cellAt(p, this.size.width.toFloat(), n)?.let { model.mark(it) }
            }
        }) {
            // Square i sits at column i % n and row i / n; with n = 8, square 19 is column 3, row
            // 2.
            val cell = this.size.width / n
            for (i in 0 until n * n) {
                val fill = if (save == null) Color.White.copy(alpha = .08f) else regionColors[save.puzzle.regions[i] % regionColors.size]
                drawRect(fill, Offset(i % n * cell, i / n * cell), Size(cell, cell))
            }
            // k runs 0..n inclusive, so n + 1 lines each way also cover the outer edges.
            for (k in 0..n) {
                drawLine(SteveColors.ink.copy(alpha = .35f), Offset(k * cell, 0f), Offset(k * cell, n * cell), cell * .02f)
                drawLine(SteveColors.ink.copy(alpha = .35f), Offset(0f, k * cell), Offset(n * cell, k * cell), cell * .02f)
            }
            // Everything below needs regions and marks, so an empty board stops after the faint
            // grid.
            if (save == null) return@Canvas
            val regions = save.puzzle.regions
            for (i in 0 until n * n) {
                val x = i % n * cell; val y = i / n * cell
                // Each square compares only its right and lower neighbour, so every inner edge is
                // tested once; the column test stops i + 1 from wrapping, so with n = 8 square 7
                // is never compared with square 8.
                if (i % n < n - 1 && regions[i] != regions[i + 1]) drawLine(SteveColors.ink, Offset(x + cell, y), Offset(x + cell, y + cell), cell * .07f, StrokeCap.Square)
                if (i / n < n - 1 && regions[i] != regions[i + n]) drawLine(SteveColors.ink, Offset(x, y + cell), Offset(x + cell, y + cell), cell * .07f, StrokeCap.Square)
                val c = Offset(x + cell / 2, y + cell / 2)
                when {
                    // A crown (mark 2) is tested first, so a crowned square never also shows a
                    // ruled-out ×.
                    save.marks[i] == 2 -> {
                        if (i in conflicts) drawRoundRect(SteveColors.coral, Offset(x + cell * .1f, y + cell * .1f), Size(cell * .8f, cell * .8f), CornerRadius(cell * .16f))
                        label(measurer, "♛", c, cell * .58f, if (i in conflicts) Color.White else SteveColors.ink)
                    }
                    // A player's × is drawn at .8 alpha; an unmarked square that isAutoExcluded
                    // gets a fainter .3 one.
                    save.marks[i] == 1 || model.isAutoExcluded(i) -> {
                        val d = cell * .14f
                        val ink = SteveColors.ink.copy(alpha = if (save.marks[i] == 1) .8f else .3f)
                        drawLine(ink, c - Offset(d, d), c + Offset(d, d), cell * .05f, StrokeCap.Round)
                        drawLine(ink, c - Offset(d, -d), c + Offset(d, -d), cell * .05f, StrokeCap.Round)
                    }
                }
            }
            // The frame is drawn last so it covers the ends of the region fills and edge lines.
            drawRect(SteveColors.ink, Offset.Zero, Size(n * cell, n * cell), style = Stroke(cell * .09f))
        }
    }
}
