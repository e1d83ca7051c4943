package com.belsatra.stevesgames.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belsatra.stevesgames.ui.AccountStatus
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.GameHeader
import com.belsatra.stevesgames.ui.IconButton
import com.belsatra.stevesgames.ui.MessageBanner
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.StatsDialog
import com.belsatra.stevesgames.ui.SteveBackdrop
import com.belsatra.stevesgames.ui.SteveColors

@Composable
fun ReversiScreen(onExit: () -> Unit) {
    val game = remember { ReversiGame() }
    var stats by remember { mutableStateOf(false) }
    SteveBackdrop {
        Column(Modifier.fillMaxSize()) {
            GameHeader("Reversi", "Corners matter. Think ahead.", "◐", onExit) { IconButton("📊", buttonSize = 44.dp) { stats = true } }
            Column(Modifier.fillMaxSize().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatTile("You", "${game.humanScore}", Modifier.weight(1f), SteveColors.mint, true)
                    StatTile("Computer", "${game.computerScore}", Modifier.weight(1f), SteveColors.coral, true)
                }
                ReversiBoard(game, Modifier.fillMaxWidth().aspectRatio(1f))
                MessageBanner(when { game.ended -> "Game over"; game.thinking -> "Computer's turn"; else -> "Your turn" }, if (game.ended) game.resultText else game.message)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ArcadeButton("💡 Hint", Modifier.weight(1f), enabled = !game.ended && !game.thinking) { game.hint() }
                    ArcadeButton("＋ New Game", Modifier.weight(1f), primary = true) { game.newGame() }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ReversiDifficulty.entries.forEach { d -> ArcadeButton(d.title, Modifier.weight(1f), SteveColors.cyan, game.difficulty == d, height = 44.dp) { game.changeDifficulty(d) } }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(8, 10, 12).forEach { n -> ArcadeButton("$n×$n", Modifier.weight(1f), SteveColors.mint, game.size == n, height = 44.dp) { game.setBoardSize(n) } }
                }
                AccountStatus()
            }
        }
    }
    if (stats) StatsDialog { stats = false }
}

/** The board: a tap plays the square under it; legal moves show as dots, the hint as an amber ring. */
@Composable
private fun ReversiBoard(game: ReversiGame, modifier: Modifier) {
    Canvas(modifier.semantics { contentDescription = "Reversi board" }.pointerInput(game) {
        detectTapGestures { at ->
            val n = game.size
            val column = (at.x / size.width * n).toInt().coerceIn(0, n - 1)
            val row = (at.y / size.height * n).toInt().coerceIn(0, n - 1)
            game.play(row * n + column)
        }
    }) {
        val n = game.size
        val cell = size.width / n
        drawRoundRect(Color(0.05f, 0.36f, 0.26f), cornerRadius = CornerRadius(cell * .3f))
        for (i in 0..n) {
            drawLine(Color.Black.copy(alpha = .35f), Offset(i * cell, 0f), Offset(i * cell, size.height), 1.5f)
            drawLine(Color.Black.copy(alpha = .35f), Offset(0f, i * cell), Offset(size.width, i * cell), 1.5f)
        }
        fun center(index: Int) = Offset((index % n + .5f) * cell, (index / n + .5f) * cell)
        game.board.forEachIndexed { index, disc ->
            if (disc == ReversiGame.EMPTY) return@forEachIndexed
            drawCircle(if (disc == ReversiGame.HUMAN) Color(0.08f, 0.09f, 0.12f) else SteveColors.ivory, cell * .4f, center(index))
            drawCircle(Color.White.copy(alpha = .25f), cell * .4f, center(index), style = Stroke(1.5f))
        }
        if (!game.ended && !game.thinking && game.turn == ReversiGame.HUMAN) {
            game.legalHumanMoves.forEach { drawCircle(SteveColors.mint.copy(alpha = .55f), cell * .12f, center(it.index)) }
        }
        game.hintIndex?.let { drawCircle(SteveColors.amber, cell * .42f, center(it), style = Stroke(cell * .08f)) }
    }
}
