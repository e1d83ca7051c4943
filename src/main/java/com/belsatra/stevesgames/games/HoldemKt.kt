package com.belsatra.stevesgames.games

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belsatra.stevesgames.core.GameMoney
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.ui.SteveColors

import kotlin.math.max

private val hGold = SteveColors.gold

private fun metric(key: String): String {
    // A missing metric counts as zero. Fractions are truncated before grouping.
    val n = (GamesAccount.metrics("texas-holdem")[key] ?: 0.0).toInt()
    return "%,d".format(n)
}

/**
 * Cash tables show chip counts as money (scaled by 100 for GameMoney);
 * other modes show the plain chip count.
 */
private fun amount(game: TexasHoldemGame, n: Int): String =
    if (game.config.mode == HoldemMode.CASH) GameMoney.format(n * 100) else "%,d".format(n)

@Composable
private fun HoldemFelt(game: TexasHoldemGame, rev: Int, modifier: Modifier, amount: (Int) -> String) {
    val feltBrush =
        Brush.radialGradient(
            colors = listOf(Color(0.06f, 0.39f, 0.29f), Color(0.02f, 0.13f, 0.14f)),
            center = Offset(500f, 700f),
            radius = 1400f,
        )
    BoxWithConstraints(
        modifier
            .background(feltBrush, RoundedCornerShape(28.dp))
            .border(BorderStroke(2.dp, hGold.copy(alpha = 0.5f)), RoundedCornerShape(28.dp))
            .padding(10.dp),
    ) {
        // Seat rows take a share of the felt height, clamped to a usable range.
        val topSlotH = minOf(180.dp, maxOf(134.dp, maxHeight * 0.3f))
        val bottomSlotH = minOf(180.dp, maxOf(132.dp, maxHeight * 0.28f))
        val availableTopW = maxWidth - 28.dp
        // At least one opponent slot is assumed, so the seat-width division below never divides by
        // zero when the table holds one player or none.
        val opponentCount = max(1, game.players.size - 1)
        val seatGap = 8.dp
        val minSeatW = 122.dp
        // Opponents share the row width evenly, but never get narrower than the minimum seat.
        val seatW = maxOf(
            minSeatW,
            (availableTopW - seatGap * (opponentCount - 1)) / opponentCount,
        )

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Seats can add up to more than the row width. At 400.dp of width there is 372.dp
            // available, and three opponents get (372 - 16) / 3 ≈ 118.7.dp, which is raised to
            // 122.dp. The row then needs 382.dp, so it scrolls sideways instead of squeezing the
            // seats.
            Row(
                modifier = Modifier
                    .height(topSlotH)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(seatGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Every player after the first sits in this row, so the first entry in players
                // never appears here.
                game.players.drop(1).forEach { p ->
                    OpponentSeat(game, rev, p, topSlotH, seatW, Modifier.width(seatW).height(topSlotH), amount)
                }
            }

            // Weight makes the pot area take whatever height the two seat rows leave, which keeps
            // the label centred between them.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                Text(
                    "POT ${amount(game.pot.toInt())}",
                    color = hGold,
                    fontSize = 17.sp,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                )
            }

            // With no hero, the bottom seat is omitted and the pot area grows to fill the space.
            game.hero?.let { hero ->
                HeroSeat(game, rev, hero, bottomSlotH, Modifier.height(bottomSlotH).fillMaxWidth(), amount)
            }
        }
    }
}
