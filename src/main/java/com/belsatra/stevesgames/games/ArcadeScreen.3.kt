package com.belsatra.stevesgames.games

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.Txt

/** Full-screen arcade game: top bar, playfield and controls. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArcadeScreen(kind: ArcadeKind, onExit: () -> Unit, sound: SoundPlayer) {
    val ctx = LocalContext.current
    // Keyed on kind, so switching games builds a new engine, and the DisposableEffect below
    // destroys the old one.
    val engine = remember(kind) { ArcadeEngine(ctx, kind, sound) }

    // Runs when the screen leaves composition or the engine key changes, releasing the engine and
    // its WebView.
    DisposableEffect(engine) { onDispose { engine.destroy() } }

    // Leaving only happens when no round is in progress (ready or finished); otherwise back
    // pauses. The top-bar button follows the same rule.
    BackHandler(onBack = { if (engine.snapshot.ready || engine.snapshot.finished) onExit() else engine.pause() })

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(kind.tint.copy(alpha = 0.25f), MaterialTheme.colorScheme.background)
                )
            )
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Top bar --------------------------------------------------------
        CenterAlignedTopAppBar(
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Txt(kind.symbol, 22.sp, kind.tint, FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Txt(kind.title, 20.sp, MaterialTheme.colorScheme.onSurface,
                            FontWeight.Bold)
                        // Kept to one line so long engine messages don't grow the top bar.
                        Txt(engine.snapshot.message, 13.sp,
                            MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                    }
                }
            },
            navigationIcon = {
                ArcadeButton("← Games", size = 14.sp, color = kind.tint, filled = false,
                    height = 52.dp, onClick = {
                        if (engine.snapshot.ready || engine.snapshot.finished) onExit()
                        else engine.pause()
                    })
            },
            actions = {
                ArcadeButton("🔄", modifier = Modifier.width(52.dp), size = 16.sp, color = kind.tint,
                    filled = false, height = 52.dp,
                    onClick = { engine.restart() })
            },
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.Transparent
            )
        )

        // Playfield -----------------------------------------------------
        Playfield(
            kind = kind,
            engine = engine,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        )

        // Bottom controls -----------------------------------------------
        if (kind.usesDirections) {
            // Unweighted children are measured before the weighted playfield, so the pad takes 40%
            // of the column height and the playfield gets what is left.
            DirectionPad(
                kind = kind,
                controlsFlipped = engine.snapshot.controlsFlipped,
                players = engine.snapshot.players,
                modifier = Modifier.fillMaxWidth(0.85f).fillMaxHeight(0.4f)
                    .align(Alignment.CenterHorizontally),
                onDir = { x, y -> engine.setDir(x, y) },
                onSlot = { s -> engine.toggleSlot(s) }
            )
        } else {
            // The instructions take the spare width, so the button keeps its natural size.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Txt(kind.instructions(engine.snapshot.controlsFlipped), 14.sp,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f))
                Spacer(Modifier.width(8.dp))
                PrimaryButton(kind, engine, modifier = Modifier)
            }
        }
    }
}

@Composable
private fun Playfield(
    kind: ArcadeKind,
    engine: ArcadeEngine,
    modifier: Modifier
) {
    val snap = engine.snapshot
    BoxWithConstraints(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .border(BorderStroke(1.5.dp, kind.tint.copy(alpha = 0.6f)), RoundedCornerShape(12.dp))
    ) {
        val w = maxWidth
        val h = maxHeight
        // Tell the engine how big the visible playfield really is.
        LaunchedEffect(w, h) {
            // Keyed on the dp size, so it reruns only when the playfield is resized, but it passes
            // pixel constraints; 360dp wide at density 3 reaches the engine as 1080.
            engine.setPlayfieldSize(
                constraints.maxWidth,
                constraints.maxHeight
            )
        }
        // The engine's WebView, detached from any previous parent first.
        AndroidView(
            factory = {
                engine.webView.apply {
                    (parent as? ViewGroup)?.removeView(this)
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // Touch input on the playfield for direction-based games.
        if (kind.usesDirections) {
            // Declared after the AndroidView so it sits on top and gets the presses; positions are
            // in pixels relative to this playfield box.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(kind) {
                        // onPress fires on touch-down, so aim moves without waiting for the tap to
                        // finish.
                        detectTapGestures(
                            onPress = { pos ->
                                engine.setAim(pos.x, pos.y)
                            }
                        )
                    }
            )
        }

        // Translucent overlay (ready/paused/finished).
        if ((snap.ready || snap.finished || snap.paused)
            && w >= 160.dp && h >= 230.dp
        ) {
            // The overlay is skipped entirely on playfields smaller than 160x230 dp.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(max = 360.dp)
                    .padding(horizontal = 10.dp)
                    .background(
                        Color(0.05f, 0.08f, 0.14f, 0.92f),
                        RoundedCornerShape(23.dp)
                    )
                    .border(
                        BorderStroke(1.5.dp, kind.tint.copy(alpha = 0.65f)),
                        RoundedCornerShape(23.dp)
                    )
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Txt(if (snap.paused) "⏸" else kind.symbol, 44.sp, kind.tint,
                    FontWeight.Bold)
                // Paused is checked before finished, so a paused game never shows Game Over.
                Txt(
                    when {
                        snap.paused -> "Paused"
                        snap.finished -> "Game Over"
                        else -> "Ready?"
                    },
                    size = if (w > 400.dp) 40.sp else 28.sp,
                    color = Color.White,
                    weight = FontWeight.ExtraBold
                )
                // An empty engine message falls back to a fixed prompt.
                if (snap.finished) {
                    Txt(
                        text = snap.message.ifEmpty { "One more round?" },
                        size = 18.sp, color = kind.tint, weight = FontWeight.SemiBold,
                        align = TextAlign.Center
                    )
                }
                // Both Let's Play and Play Again call start(); only a paused game resumes.
                ArcadeButton(
                    text = if (snap.paused) "Resume"
                    else if (snap.finished) "Play Again" else "Let's Play",
                    modifier = Modifier.fillMaxWidth(),
                    color = kind.tint,
                    filled = true,
                    height = 56.dp,
                    onClick = {
                        if (snap.paused) engine.resume() else engine.start()
                    }
                )
            }
        }
    }
}

@Composable
private fun PrimaryButton(
    kind: ArcadeKind,
    engine: ArcadeEngine,
    modifier: Modifier
) {
    // The click handler uses this same snapshot, so the action always matches the label that was
    // drawn.
    val snap = engine.snapshot
    // Paused wins over ready and finished, matching the overlay's order.
    val label = when {
        snap.paused -> "▶ Resume"
        snap.ready || snap.finished -> "▶ Play"
        else -> "⏸ Pause"
    }
    ArcadeButton(
        text = label,
        modifier = modifier,
        color = kind.tint,
        filled = true,
        onClick = {
            when {
                snap.paused -> engine.resume()
                snap.ready || snap.finished -> engine.start()
                else -> engine.pause()
            }
        }
    )
}
