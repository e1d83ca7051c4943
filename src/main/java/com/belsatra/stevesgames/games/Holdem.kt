package com.belsatra.stevesgames.games

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt

private val hGold = SteveColors.gold
private val hMint = SteveColors.mint

// Card back: a spade on a dark teal gradient panel with a gold outline.
@Composable
private fun HoldemBack(modifier: Modifier = Modifier) {
    // One shape feeds both background and border, so the fill and the gold outline share the same
    // rounded corners.
    val shape = RoundedCornerShape(7.dp)
    // Width is 0.69 of height, so 69 dp wide gives 100 dp tall; padding comes after border, so it
    // insets only the spade.
    Box(
        modifier.aspectRatio(0.69f).background(
            Brush.linearGradient(
                colors = listOf(Color(0.04f, 0.23f, 0.23f), Color(0.02f, 0.12f, 0.12f)),
            ), shape,
        ).border(BorderStroke(1.dp, hGold.copy(alpha = 0.5f)), shape).padding(3.dp),
        contentAlignment = Alignment.Center,
    ) { Txt("♠", 16.sp, hGold.copy(alpha = 0.6f)) }
}
