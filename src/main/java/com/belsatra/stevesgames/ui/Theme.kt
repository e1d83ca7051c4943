/*
 * Shared Compose building blocks for the games' screens: a text helper, a starry gradient
 * backdrop, panels, buttons, stat tiles, banners, a header with a back button, an account status
 * line and a confirmation dialog. Most labels go through Txt, so font and ellipsis behaviour are
 * set in one place. Most widgets draw a rounded shape with a translucent fill and a border, both
 * tinted from a single color parameter, with fixed tones from SteveColors. The backdrop takes its
 * gradient from a SteveTheme's top and bottom colors. No state is kept here; AccountStatus reads
 * GamesAccount.status each time it composes.
 */
package com.belsatra.stevesgames.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.core.GamesAccount

// Shared font family for all regular labels.
val Rounded: GenericFontFamily = FontFamily.SansSerif

// --- Reusable text with ellipsis overflow --------------------------------------------------------------
@Composable
fun Txt(text: String, fontSize: androidx.compose.ui.unit.TextUnit = 16.sp, color: Color = Color.White,
        weight: FontWeight = FontWeight.Normal, modifier: Modifier = Modifier, align: TextAlign? = null,
        maxLines: Int = Int.MAX_VALUE, monospace: Boolean = false) {
    // The ellipsis only appears when maxLines limits the text; with the default Int.MAX_VALUE the
    // text wraps freely. Monospace switches to FontFamily.Monospace, otherwise Rounded (SansSerif)
    // is used.
    Text(
        text, modifier = modifier, color = color, fontSize = fontSize, fontWeight = weight,
        fontFamily = if (monospace) FontFamily.Monospace else Rounded, textAlign = align,
        overflow = TextOverflow.Ellipsis, maxLines = maxLines
    )
}

// --- Polished background and panels -------------------------------------------------------------------
@Composable
fun SteveBackdrop(theme: SteveTheme = SteveTheme.current(), content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(theme.top, theme.bottom)))) {
        Canvas(Modifier.fillMaxSize()) {
            // Star positions come from fixed modular steps rather than a random source, so every
            // recomposition draws the same sky scaled to the current size. For example, index 0
            // sits at 31/997 of the width and 71/991 of the height, and index 9 at (981+31)%997 =
            // 15/997 of the width. Every ninth star (0, 9, 18, …) gets radius 2 instead of 1.
            repeat(110) { index ->
                val x = ((index * 109 + 31) % 997) / 997f * size.width
                val y = ((index * 277 + 71) % 991) / 991f * size.height
                drawCircle(Color.White.copy(alpha = 0.14f), radius = if (index % 9 == 0) 2f else 1f, center = Offset(x, y))
            }
        }
        // Content is composed after the Canvas, so it is drawn above the stars.
        content()
    }
}

@Composable
fun StevePanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so its size and padding sit outside the panel. The 14dp
    // padding comes after the background and border, which insets the content inside the rounded
    // fill.
    Column(
        modifier.background(SteveColors.panel, RoundedCornerShape(20.dp))
            .border(BorderStroke(1.dp, Color.White.copy(alpha = 0.11f)), RoundedCornerShape(20.dp)).padding(14.dp),
        content = content
    )
}

@Composable
fun ArcadeButton(text: String, modifier: Modifier = Modifier, color: Color = SteveColors.gold,
                 primary: Boolean = false, enabled: Boolean = true, height: Dp = 52.dp,
                 textSize: androidx.compose.ui.unit.TextUnit = 18.sp, onClick: () -> Unit) {
    val shape = RoundedCornerShape(15.dp)
    // A primary button gets a near-solid gradient of the color with an ink label. A secondary one
    // fades from a faint tint into darkened black, and its label uses the color itself.
    val brush = Brush.linearGradient(if (primary) listOf(color.copy(alpha = .85f), color)
    else listOf(color.copy(alpha = .24f), Color.Black.copy(alpha = .35f)))
    // heightIn sets only a minimum height, so long labels can grow the button. When disabled, the
    // alpha drops to .42 and clicks are ignored. The padding comes after clickable, so the whole
    // box stays tappable.
    Box(
        modifier.heightIn(min = height).alpha(if (enabled) 1f else .42f)
            .background(brush, shape).border(BorderStroke(1.3.dp, color.copy(alpha = if (primary) .95f else .60f)), shape)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center
    ) { Txt(text, fontSize = textSize, color = if (primary) SteveColors.ink else color, weight = FontWeight.Bold, align = TextAlign.Center) }
}

@Composable
fun IconButton(label: String, modifier: Modifier = Modifier, buttonSize: Dp = 46.dp, onClick: () -> Unit) {
    // A fixed square with a 20sp label and no line limit, so a long label can overflow the box
    // rather than resize it.
    Box(
        modifier.size(buttonSize).background(Color.White.copy(alpha = .08f), RoundedCornerShape(13.dp))
            .border(BorderStroke(1.dp, Color.White.copy(alpha = .13f)), RoundedCornerShape(13.dp))
            .clickable(onClick = onClick), contentAlignment = Alignment.Center
    ) { Txt(label, fontSize = 20.sp, color = SteveColors.ivory, weight = FontWeight.Bold) }
}

@Composable
fun StatTile(title: String, value: String, modifier: Modifier = Modifier, color: Color = SteveColors.gold, compact: Boolean = false) {
    val shape = RoundedCornerShape(17.dp)
    val brush = Brush.linearGradient(listOf(color.copy(alpha = .23f), Color.Black.copy(alpha = .27f)))
    // Compact mode lowers the minimum height from 82dp to 64dp and the value size from 34sp to
    // 25sp. Title and value are each held to one line.
    Column(
        modifier.heightIn(min = if (compact) 64.dp else 82.dp).background(brush, shape)
            .border(BorderStroke(1.dp, color.copy(alpha = .48f)), shape).padding(horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
    ) {
        Txt(title, fontSize = 16.sp, color = color, weight = FontWeight.SemiBold, maxLines = 1)
        Txt(value, fontSize = if (compact) 25.sp else 34.sp, color = SteveColors.ivory, weight = FontWeight.ExtraBold, maxLines = 1)
    }
}

@Composable
fun MessageBanner(title: String, subtitle: String = "", color: Color = SteveColors.mint, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier.fillMaxWidth().background(color.copy(alpha = .10f), shape)
            .border(BorderStroke(1.dp, color.copy(alpha = .35f)), shape).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Txt(title, fontSize = 24.sp, color = color, weight = FontWeight.Bold, align = TextAlign.Center)
        // When the subtitle is empty it is left out entirely, so spacedBy adds no 7dp gap under
        // the title.
        if (subtitle.isNotEmpty()) Txt(subtitle, fontSize = 17.sp, color = Color.White.copy(alpha = .87f), weight = FontWeight.Medium, align = TextAlign.Center)
    }
}

// --- Shared header with back navigation ----------------------------------------------------------------
@Composable
fun GameHeader(title: String, subtitle: String, symbol: String, onBack: () -> Unit, trailing: @Composable RowScope.() -> Unit = {}) {
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().background(Color.Black.copy(alpha = .16f)).statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // The back button is an IconButton with a single angle-quote glyph, 44dp instead of the
        // 46dp default.
        IconButton("\u2039", buttonSize = 44.dp, onClick = onBack)
        // weight(1f) gives the title column only the width left after the back button and the
        // trailing content. Long titles then ellipsize instead of pushing trailing items off
        // screen.
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            // The symbol and title are joined with two spaces on one line; the subtitle may use up
            // to two lines.
            Txt("$symbol  $title", fontSize = 22.sp, color = SteveColors.ivory, weight = FontWeight.Bold, maxLines = 1)
            Txt(subtitle, fontSize = 16.sp, color = SteveColors.cyan, weight = FontWeight.SemiBold, maxLines = 2)
        }
        trailing()
    }
}

/**
 * Shorthand for a circular background fill.
 */
fun Modifier.circleBg(color: Color): Modifier = background(color, CircleShape)

// --- Shared account line and confirmation --------------------------------------------------------------
@Composable
fun AccountStatus() {
    // The status is shown centered across the full width in muted white.
    Txt(GamesAccount.status, fontSize = 15.sp, color = Color.White.copy(alpha = .62f), weight = FontWeight.Medium,
        modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
}

/** Confirming runs [onConfirm] and then [onDismiss], so the dialog closes either way. */
@Composable
fun ConfirmDialog(title: String, confirmLabel: String, message: String = "", onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // onDismiss also serves as the dismiss request, so tapping outside the dialog or pressing back
    // closes it without running onConfirm. The text slot is null when the message is empty, so no
    // empty body is shown.
    AlertDialog(
        onDismiss,
        confirmButton = { TextButton({ onConfirm(); onDismiss() }) { Text(confirmLabel) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = if (message.isEmpty()) null else { { Text(message) } }
    )
}
