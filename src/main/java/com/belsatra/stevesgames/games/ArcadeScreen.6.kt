package com.belsatra.stevesgames.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt

/**
 * A press-and-hold control button that forwards its pressed state to the engine under the given key.
 */
@Composable
private fun controlsHold(tintDefault: Color, engine: ArcadeEngine, symbol: String, label: String, key: String, tint: Color = tintDefault, modifier: Modifier = Modifier) {
    // The same callback is kept until the engine or key changes.
    HoldButton(
        symbol,
        label,
        tint,
        modifier.fillMaxWidth().fillMaxHeight(),
        remember(engine, key) { { pressed: Boolean -> engine.press(key, pressed) } },
    )
}

/** Readouts: active weapon, fuel, charge, nickname, and run time. */
@Composable
private fun Instruments(kind: ArcadeKind, snapshot: ArcadeSnapshot, compact: Boolean) {
    Column(
        Modifier.fillMaxWidth().background(kind.tint.copy(alpha = 0.10f), RoundedCornerShape(14.dp)).padding(if (compact) 8.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 8.dp),
    ) {
        Row {
            Txt("${snapshot.weapon} ${snapshot.power}", color = kind.tint, fontSize = if (compact) 18.sp else 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Compact layout puts fuel beside the weapon; otherwise it gets its own larger line.
            if (compact) Txt("Fuel ${snapshot.fuel}", color = SteveColors.mint, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        if (!compact) Txt("Fuel ${snapshot.fuel}", color = SteveColors.mint, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Fuel is read against 600 and clamped, so 300 fills half the bar, 600 or more shows full,
        // and negative shows empty. The lambda is rebuilt only when a new snapshot arrives.
        val fuelProgress = remember(snapshot) { { (snapshot.fuel / 600f).coerceIn(0f, 1f) } }
        LinearProgressIndicator(progress = fuelProgress, Modifier.fillMaxWidth(), color = SteveColors.mint)
        snapshot.charge?.let {
            Row {
                Txt("Charge", color = kind.tint, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // toInt truncates, so 99.9 reads "99%" while the bar is nearly full.
                Txt("${it.toInt()}%", color = kind.tint, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
            // Charge is a percentage: 45.0 gives 0.45, and anything outside 0 to 100 is clamped.
            val chargeProgress = remember(it) { { (it / 100.0).toFloat().coerceIn(0f, 1f) } }
            LinearProgressIndicator(progress = chargeProgress, Modifier.fillMaxWidth(), color = kind.tint)
        }
        if (!compact) Txt(snapshot.nickname, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        // Total seconds become minutes and zero-padded seconds, so 125 shows "2:05". Minutes are
        // not capped, so 3725 shows "62:05".
        if (!compact) Txt(String.format("%d:%02d", snapshot.seconds / 60, snapshot.seconds % 60), color = kind.tint, fontSize = 25.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, mono = true)
    }
}
