package com.belsatra.stevesgames.games

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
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

private val hGold = SteveColors.Gold
private val hMint = SteveColors.Mint

@Composable
private fun DealerChip() {
    // wrapContentSize after the sized circle centres the letter inside it.
    Txt("D", 14.sp, Color.Black, FontWeight.Black, Modifier.size(24.dp).background(hGold, CircleShape).wrapContentSize())
}

@Composable
private fun OpponentSeat(game: TexasHoldemGame, idx: Int, p: HPlayer, maxW: Dp, maxH: Dp, modifier: Modifier, fmt: (Int) -> String) {
    val acting = game.acting == p.id
    // Card width fits both the seat's width and height, kept between 28 and 78 dp.
    val cardW = ((maxH - 16.dp) / 2f).coerceAtMost((maxW - 66.dp) * 0.69f).coerceIn(28.dp, 78.dp)
    Column(modifier.background(if (acting) hGold.copy(.12f) else Color.Black.copy(.15f), RoundedCornerShape(16.dp)).border(BorderStroke(if (acting) 2.dp else 1.dp, if (acting) hGold else Color.White.copy(.12f)), RoundedCornerShape(16.dp)).padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) { Txt(p.name, 17.sp, if (acting) hGold else Color.White, FontWeight.Bold); if (game.dealer == p.id) DealerChip() }
        // Faces show only at showdown or after the hand is finished, and never for a folded seat,
        // so opponents' hole cards stay hidden during betting.
        Row(Modifier.weight(1f), Arrangement.spacedBy(4.dp), Alignment.CenterVertically) { p.cards.forEach { c -> if ((game.street == HoldemStreet.SHOWDOWN || game.street == HoldemStreet.FINISHED) && !p.folded) PokerCardFace(c, Modifier.width(cardW)) else HoldemBack(Modifier.width(cardW)) } }
        // Labels take precedence in order Out, Folded, ALL IN, then stack, so an all-in player who
        // is out shows "Out".
        Txt(if (p.out) "Out" else if (p.folded) "Folded" else if (p.allIn) "ALL IN" else fmt(p.stack), 20.sp, if (p.folded) Color.White.copy(.6f) else hMint, FontWeight.ExtraBold, maxLines = 1)
        // The bet line appears only while a bet is posted.
        if (p.bet > 0) Txt("Bet ${fmt(p.bet)}", 16.sp, hGold, FontWeight.SemiBold, maxLines = 1)
    }
}
