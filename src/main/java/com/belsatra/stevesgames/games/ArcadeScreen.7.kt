package com.belsatra.stevesgames.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt
import kotlin.ranges.coerceIn

@Composable
private fun SwarmStatus(snapshot: ArcadeSnapshot, compact: Boolean) {
    // Challenge wins over a captured fighter; dual mode has no colour of its own and stays cyan.
    val accent = when {
        snapshot.swarmChallenge -> SteveColors.Gold
        snapshot.swarmCaptured -> SteveColors.Coral
        else -> Color.Cyan
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.linearGradient(listOf(accent.copy(alpha = 0.25f), Color.Black.copy(alpha = 0.30f))), RoundedCornerShape(16.dp))
            .border(BorderStroke(1.dp, accent.copy(alpha = 0.65f)), RoundedCornerShape(16.dp))
            .padding(if (compact) 9.dp else 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Txt(
            when {
                snapshot.swarmChallenge -> "★ Challenge"
                snapshot.swarmDual -> "✈ Dual Fighter"
                snapshot.swarmCaptured -> "✈ Rescue Mission"
                else -> "✈ Starfighter"
            },
            if (compact) 18.sp else 22.sp,
            accent, FontWeight.ExtraBold
        )
        // While ready, only the title shows; the count and bar appear only when not ready.
        if (!snapshot.ready) {
            Txt(
                if (snapshot.swarmChallenge) "${snapshot.swarmHits} / 32 hits"
                else "${snapshot.swarmRemaining} enemies left",
                if (compact) 18.sp else 24.sp, Color.White, FontWeight.Bold
            )
            // Progress counts up in both modes: hits in a challenge, else 32 minus enemies left,
            // so 20 left gives 12 / 32 = 0.375. The clamp keeps the bar within 0..1 if a count
            // passes 32 or goes negative.
            LinearProgressIndicator(
                progress = {
                    val done = if (snapshot.swarmChallenge) snapshot.swarmHits else 32 - snapshot.swarmRemaining
                    (done / 32f).coerceIn(0f, 1f)
                },
                modifier = Modifier.fillMaxWidth(),
                color = accent
            )
        }
    }
}
