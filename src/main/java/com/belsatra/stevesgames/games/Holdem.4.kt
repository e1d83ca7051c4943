package com.belsatra.stevesgames.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt

val hGold = SteveColors.gold

val hMint = SteveColors.mint

// Draws the hero's seat at the table: the player's name, stack, bet and cards.
@Composable
private fun HeroSeat(
    game: TexasHoldemGame,
    seatIndex: Int,
    player: HPlayer,
    height: Dp,
    modifier: androidx.compose.ui.Modifier,
    money: (Int) -> String
) {
    // Card width follows seat height minus 10.dp, times 0.69, clamped to 42–78.dp. For example, a
    // 100.dp seat gives 62.1.dp, a 60.dp seat clamps up to 42.dp, and a 130.dp seat clamps down to
    // 78.dp.
    val cardWidth =
        minOf(78.dp, maxOf(42.dp, (height - 10.dp) * 0.69f))
    // The gold outline appears only on the hero's turn. Otherwise the same stroke is drawn
    // transparent.
    Row(
        modifier
            .background(Color.Black.copy(alpha = 0.14f), RoundedCornerShape(18.dp))
            .border(
                BorderStroke(
                    1.5.dp,
                    if (game.heroTurn) hGold.copy(alpha = 0.8f) else Color.Transparent
                ),
                RoundedCornerShape(
                    18.dp
                )
            )
            .padding(horizontal = 8.dp), Arrangement.spacedBy(10.dp),
        Alignment.CenterVertically
    ) {
        // Weight 1f makes the text column take whatever width the card row leaves.
        Column(
            Modifier.weight(1f), Arrangement.spacedBy(5.dp), Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Txt(
                    player.name, 20.sp, Color.White,
                    FontWeight.Bold, maxLines = 1
                )
                if (game.dealer == 0) DealerChip()
            } // 0 for hero always
            Txt(
                money(player.stack), 24.sp, hGold, FontWeight.ExtraBold,
                maxLines = 1
            )
            Txt(
                if (game.config.mode == HoldemMode.CASH) "At the table" else "Chips", 16.sp,
                hMint, FontWeight.Medium
            )
            // The bet line shows only for a positive bet, so the column is one line shorter at
            // zero.
            if (player.bet > 0) Txt(
                "Bet ${money(player.bet)}",
                16.sp,
                Color.White,
                FontWeight.SemiBold
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top
        ) {
            // One face is drawn per card held, so an empty hand shows no cards.
            player.cards.forEach {
                PokerCardFace(
                    it, Modifier.width(
                        cardWidth
                    )
                )
            }
        }
    }
}
