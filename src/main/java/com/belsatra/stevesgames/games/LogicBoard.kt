/*
 * Draws the board for both LogicKind puzzles and maps touches to LogicModel.trace or mark. It also
 * holds ZoomBox, cellAt and label, which CrownsBoard uses too. Cells are row-major with side n
 * taken from the saved puzzle, or from the requested size when none is loaded, and both drawing
 * and input divide the canvas width by n. Unzoomed Path boards follow a drag across cells; every
 * other case takes single taps. The conflict set comes from the caller.
 */
package com.belsatra.stevesgames.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import com.belsatra.stevesgames.core.Sys
import com.belsatra.stevesgames.ui.SteveColors

/**
 * Path: numbers, walls and the path as traced by tap or drag. Binary: sun (0), moon (1) and clear
 * cells, fixed clues brighter, conflicts in pink. Zoomed, the board is larger and scrolls; Path is
 * then traced by taps alone, so drags pan.
 */
@Composable
fun LogicBoard(model: LogicModel, kind: LogicKind, tint: Color, size: Int, zoomed: Boolean, conflicts: Set<Int>) {
    val save = model.saved
    val n = save?.puzzle?.size ?: size
    val measurer = rememberTextMeasurer()
    ZoomBox(zoomed) { side ->
        Canvas(Modifier.size(side).testTag("board").pointerInput(model, n, zoomed) {
            // Drag tracing runs only unzoomed, because a zoomed board's drags must reach ZoomBox's
            // scroll containers.
            if (kind == LogicKind.PATH && !zoomed) awaitEachGesture {
                val down = awaitFirstDown()
                // The first cell is traced at once, and last remembers it so a finger held still
                // does not trace it again.
                var last = cellAt(down.position, this.size.width.toFloat(), n)
                last?.let(model::trace)
                while (true) {
                    // Only the pointer that went down is followed; the gesture ends if it leaves
                    // the event or lifts.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    change.consume()
                    val cell = cellAt(change.position, this.size.width.toFloat(), n)
                    // A drag over cells A, B, B, C traces A, B, C. Off-board points give null
                    // without resetting last, so re-entering the same cell is not traced twice.
                    if (cell != null && cell != last) { last = cell; model.trace(cell) }
                }
            } else detectTapGestures { p -> cellAt(p, this.size.width.toFloat(), n)?.let(if (kind == LogicKind.PATH) model::trace else model::mark) }
        }) {
            val cell = this.size.width / n
            drawRoundRect(Color.Black.copy(alpha = .25f), cornerRadius = CornerRadius(cell * .2f))
            for (i in 0 until n * n) {
                // In Binary, a clue of 0 or more is a given cell; a negative clue marks a cell the
                // player fills.
                val fixed = kind == LogicKind.BINARY && save != null && save.puzzle.clues[i] >= 0
                // Conflict pink wins over every other fill, then Path's traced cells, then fixed
                // clues.
                val fill = when {
                    i in conflicts -> Sys.pink.copy(alpha = .4f)
                    kind == LogicKind.PATH && save != null && i in save.values -> tint.copy(alpha = .22f)
                    fixed -> Color.White.copy(alpha = .16f)
                    else -> Color.White.copy(alpha = .06f)
                }
                // Each cell is inset 4% per side, leaving 92% of the cell and a visible gap
                // between cells.
                drawRoundRect(fill, Offset(i % n * cell + cell * .04f, i / n * cell + cell * .04f), Size(cell * .92f, cell * .92f), CornerRadius(cell * .14f))
            }
            if (save == null) return@Canvas
            val puzzle = save.puzzle
            // With n = 5 and a cell of 100 px, cell 7 (column 2, row 1) centres at (250, 150).
            fun center(i: Int) = Offset((i % n + .5f) * cell, (i / n + .5f) * cell)
            if (kind == LogicKind.PATH) {
                // A wall's edge key holds its two cells: a right neighbour draws a vertical bar, a
                // lower one a horizontal bar.
                for (e in puzzle.walls) {
                    // The key is a * n² + b. With n = 4, key 35 gives a = 2 and b = 3, a right
                    // neighbour, so x = 3 cells and y = 1 cell draw a bar from (3, 0) to (3, 1) in
                    // cells; any other b draws along a's bottom edge.
                    val a = e / (n * n); val b = e % (n * n)
                    val x = (a % n + 1) * cell; val y = (a / n + 1) * cell
                    if (b == a + 1) drawLine(SteveColors.ivory, Offset(x, y - cell), Offset(x, y), cell * .09f, StrokeCap.Round)
                    else drawLine(SteveColors.ivory, Offset(x - cell, y), Offset(x, y), cell * .09f, StrokeCap.Round)
                }
                // In Path, values is the traced cells in order; consecutive pairs are joined, and
                // the last cell gets a dot as the path's head.
                save.values.zipWithNext { a, b -> drawLine(tint, center(a), center(b), cell * .26f, StrokeCap.Round) }
                save.values.lastOrNull()?.let { drawCircle(tint, cell * .17f, center(it)) }
                // Clues above zero are numbered cells; their disc takes the tint once the path
                // passes through.
                for (i in puzzle.clues.indices) if (puzzle.clues[i] > 0) {
                    drawCircle(if (i in save.values) tint else SteveColors.ivory, cell * .31f, center(i))
                    label(measurer, "${puzzle.clues[i]}", center(i), cell * .34f, SteveColors.ink)
                }
            } else for (i in save.values.indices) {
                val c = center(i); val r = cell * .27f
                // Given clues draw fully opaque and player entries at .85.
                val alpha = if (puzzle.clues[i] >= 0) 1f else .85f
                when (save.values[i]) {
                    0 -> {
                        // Eight rays at 45° steps, each running from 1.15 r to 1.45 r out from the
                        // centre.
                        for (k in 0 until 8) {
                            val a = k * Math.PI / 4
                            val d = Offset(Math.cos(a).toFloat(), Math.sin(a).toFloat())
                            drawLine(Sys.orange.copy(alpha = alpha), c + d * (r * 1.15f), c + d * (r * 1.45f), cell * .05f, StrokeCap.Round)
                        }
                        drawCircle(Sys.orange.copy(alpha = alpha), r, c)
                    }
                    // The moon is a circle of radius 1.2 r minus a circle of radius r shifted
                    // right and up, which leaves a crescent.
                    1 -> drawPath(Path().apply {
                        op(Path().apply { addOval(Rect(c, r * 1.2f)) }, Path().apply { addOval(Rect(c + Offset(r * .55f, -r * .35f), r)) }, PathOperation.Difference)
                    }, Color(.62f, .64f, 1f, alpha))
                }
            }
        }
    }
}

/** Fits a square board in the space given; zoomed, it is 1.6 times larger and scrolls both ways. */
@Composable
internal fun ZoomBox(zoomed: Boolean, content: @Composable (Dp) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The smaller side makes the square fit; zoomed, 1.6 times that overflows the box and
        // becomes scrollable.
        val side = minOf(maxWidth, maxHeight) * if (zoomed) 1.6f else 1f
        Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).horizontalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
            content(side)
        }
    }
}

/** The cell under a point of a square board `width` pixels wide, or null off the board. */
internal fun cellAt(p: Offset, width: Float, n: Int): Int? {
    // Height also divides by width because the board is square. toInt truncates toward zero, so
    // points just left of or above the board would land in column or row 0; the sign checks reject
    // them. With a width of 400, n = 8 and the point (130, 260), the result is column 2, row 5,
    // cell 42.
    val col = (p.x / width * n).toInt(); val row = (p.y / width * n).toInt()
    return if (p.x < 0 || p.y < 0 || col >= n || row >= n) null else row * n + col
}

/** Draws `text` centred on `c`. */
internal fun DrawScope.label(measurer: TextMeasurer, text: String, c: Offset, px: Float, color: Color) {
    // The pixel size is turned into sp through the draw scope's density, so the text scales with
    // the cell.
    val layout = measurer.measure(text, TextStyle(color = color, fontSize = px.toSp(), fontWeight = FontWeight.ExtraBold))
    // The top-left is moved back by half the measured size.
    drawText(layout, topLeft = c - Offset(layout.size.width / 2f, layout.size.height / 2f))
}
