package com.belsatra.stevesgames.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt

private val hGold = SteveColors.gold

@Composable
private fun HoldemActions(game: TexasHoldemGame, streetBet: Int, money: (Int) -> String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (game.street == HoldemStreet.FINISHED) {
            Txt(game.message, 18.sp, Color.White, FontWeight.SemiBold, Modifier.fillMaxWidth(), TextAlign.Center)
            // Both labels call dealHand.
            ArcadeButton(
                if (game.tournamentOver) "New Sit & Go" else "Deal Next Hand   ${game.handNetLabel}",
                Modifier.fillMaxWidth(), standout = true, height = 60.dp
            ) { game.dealHand() }
        } else if (game.heroTurn) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ArcadeButton("Fold", Modifier.weight(1f), color = SteveColors.coral) { game.fold() }
                // The call amount is capped at the hero's stack, so a short stack sees what it can
                // actually put in. A null hero shows 0.
                ArcadeButton(
                    if (game.heroAmountToCall == 0) "Check" else "Call ${money(minOf(game.heroAmountToCall, game.hero?.stack ?: 0))}",
                    Modifier.weight(1f), standout = true
                ) { game.checkOrCall() }
                ArcadeButton("All In", Modifier.weight(1f), color = SteveColors.mint) { game.allIn() }
            }
            // Raise controls appear only when a legal raise range exists.
            if (game.maxRaiseTo >= game.minRaiseTo) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    val minTo = game.minRaiseTo.toFloat()
                    // The check above already ensures max >= min; this keeps maxTo from going
                    // below minTo if it didn't.
                    val maxTo = maxOf(game.minRaiseTo, game.maxRaiseTo).toFloat()
                    // Material3 counts steps as stops strictly between the ends, so subtracting 1
                    // gives one stop per big blind. For example, 200..1000 with a 100 blind gives
                    // 8 - 1 = 7 steps, which are stops at 200, 300 … 1000. The step count is
                    // capped at 200, and a zero blind is treated as 1 to avoid dividing by zero.
                    val steps = (((maxTo - minTo) / maxOf(1, game.bigBlind)).toInt() - 1).coerceIn(0, 200)
                    // The thumb is clamped into minRaiseTo..maxRaiseTo; onValueChange
                    // truncates to whole chips so there are never fractional amounts.
                    val sliderValue = game.raiseTo.toFloat().coerceIn(minTo, maxTo)
                    // The upper bound is at least minTo + 1, so the range never collapses to a
                    // single point when minRaiseTo equals maxRaiseTo.
                    Slider(
                        value = sliderValue,
                        onValueChange = { game.raiseTo = it.toInt() },
                        valueRange = minTo..maxOf(minTo + 1f, maxTo),
                        steps = steps,
                        modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(
                            thumbColor = hGold, activeTrackColor = hGold,
                            activeTickColor = Color.Transparent,
                            inactiveTrackColor = Color.White.copy(alpha = 0.25f),
                            inactiveTickColor = Color.Transparent
                        )
                    )
                    ArcadeButton(
                        "Raise to ${money(game.raiseTo)}",
                        Modifier.widthIn(min = 140.dp), color = SteveColors.mint, standout = true, fontSize = 16.sp
                    ) { game.raise() }
                }
            }
        } else {
            // Waiting on other players: show a centered spinner with the status message.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 70.dp)
                    .background(hGold.copy(alpha = 0.1f), RoundedCornerShape(18.dp))
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = hGold, strokeWidth = 3.dp)
                Txt(game.message, 20.sp, Color.White, FontWeight.SemiBold)
            }
        }
    }
}
