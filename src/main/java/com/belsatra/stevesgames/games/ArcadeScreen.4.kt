package com.belsatra.stevesgames.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke
import com.belsatra.stevesgames.ui.Txt

/**
 * Reports the hold state rather than taps: onChange(true) when a press starts and onChange(false)
 * when it ends, so a caller can act for as long as the button is held.
 */
@Composable
fun HoldButton(symbol: String, label: String, tint: Color, modifier: Modifier, onChange: (Boolean) -> Unit) {
    // Local pressed flag only drives the 0.7 alpha dimming; the caller learns the state through
    // onChange.
    val pressed = remember { mutableStateOf(false) }
    val base = modifier
        .heightIn(min = 44.dp)
        .alpha(if (pressed.value) 0.7f else 1f)
        .background(
            brush = Brush.linearGradient(listOf(tint.copy(alpha = 0.34f), Color(0.025f, 0.065f, 0.09f))),
            shape = RoundedCornerShape(17.dp)
        )
        .border(BorderStroke(1.5.dp, tint.copy(alpha = 0.85f)), RoundedCornerShape(17.dp))
    // Remembered per onChange so a new callback builds a new gesture handler.
    val handlePress = remember<suspend PointerInputScope.() -> Unit>(onChange) {
        {
            // tryAwaitRelease returns on both release and cancellation, so the pressed flag and
            // onChange(false) are reset either way.
            detectTapGestures(onPress = {
                pressed.value = true
                onChange(true)
                tryAwaitRelease()
                pressed.value = false
                onChange(false)
            })
        }
    }
    Box(
        modifier = base.pointerInput(Unit, handlePress),
        contentAlignment = Alignment.Center
    ) {
        // Measures the button's own height to choose between the Row and Column layouts.
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Short buttons lay symbol and label side by side, taller ones stack them
            if (maxHeight < 66.dp) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Txt(symbol, 22.sp, tint, fontWeight = FontWeight.Bold)
                    Txt(label, 16.sp, tint, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            } else {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Txt(symbol, 24.sp, tint, fontWeight = FontWeight.Bold)
                    Txt(label, 15.sp, tint, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}
