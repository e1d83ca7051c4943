/*
 * Screen for Missile Command. One MissileCommandModel drives a frame loop, a score tile row,
 * control buttons and switches, and a canvas that draws the MissileState world to scale. The
 * screen reads model.hud, and the canvas reads model.revision, so changes in the model recompose
 * the screen and redraw the world. Taps on the canvas are turned into world coordinates and fired.
 * The layout places the world beside the controls when the space is clearly wider than tall, and
 * stacks everything in a scrolling column otherwise. Leaving the screen or opening the stats
 * pauses the model.
 */
package com.belsatra.stevesgames.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.GameHeader
import com.belsatra.stevesgames.ui.IconButton
import com.belsatra.stevesgames.ui.MessageBanner
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.StatsDialog
import com.belsatra.stevesgames.ui.SteveBackdrop
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt

/**
 * Labels for the three battery buttons, indexed 0 to 2 like state.ammo and state.batteries.
 */
private val batteryNames = listOf("Left", "Centre", "Right")

@Composable
fun MissileCommandScreen(onExit: () -> Unit) {
    val model = remember { MissileCommandModel() }
    var stats by remember { mutableStateOf(false) }
    // hud changes whenever the score, ammo, cities, wave or run state do.
    model.hud
    val state = model.state
    // False while paused, before the first start, and after game over, which stops the frame loop.
    val running = !model.paused && !state.ready && !state.gameOver
    // The frame loop runs only while a wave is live; the first frame after (re)starting only sets
    // the clock.
    LaunchedEffect(running) {
        // -1 means no frame yet; frames at 1.000 s and 1.016 s pass 0.016 s to step.
        var last = -1L
        // The loop condition reads the captured key; when running flips, the effect is cancelled
        // and relaunched, and a relaunch with running false exits at once.
        while (running) withFrameNanos { now -> if (last >= 0) model.step((now - last) / 1e9); last = now }
    }
    // Leaving the screen pauses the game.
    DisposableEffect(model) { onDispose { model.pause() } }
    SteveBackdrop {
        Column(Modifier.fillMaxSize()) {
            // Opening the stats pauses first, so the wave does not run behind the dialog.
            GameHeader("Missile Command", "Six cities. Three batteries. One last defense.", "◎", onExit) { IconButton("📊", buttonSize = 44.dp) { model.pause(); stats = true } }
            BoxWithConstraints(Modifier.fillMaxSize().navigationBarsPadding()) {
                // Wide when the width beats the height by more than 12%; 800 × 700 dp is wide
                // because 800 > 784.
                val wide = maxWidth > maxHeight * 1.12f
                @Composable fun hud() { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatTile("Score", "%,d".format(state.score), Modifier.weight(1f), SteveColors.mint, true)
                    StatTile("Best", "%,d".format(model.best), Modifier.weight(1f), compact = true)
                    StatTile("Wave", "${state.wave}", Modifier.weight(1f), SteveColors.cyan, true)
                } }
                @Composable fun controls() { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The banner says Paused only for a live, paused wave; otherwise it shows the
                    // model's message.
                    MessageBanner(if (model.paused && !state.ready && !state.gameOver) "Paused" else state.message, "Cities ${state.livingCities} · x${state.multiplier}", if (state.gameOver) SteveColors.coral else SteveColors.mint)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The same start call serves both the first start and a restart after a
                        // game.
                        ArcadeButton(if (state.ready) "Start" else "New Game", Modifier.weight(1f), primary = true) { model.start() }
                        // Pause is disabled before the first start and after game over, when no
                        // wave runs.
                        ArcadeButton(if (model.paused) "▶ Resume" else "⏸ Pause", Modifier.weight(1f), SteveColors.mint, enabled = !state.ready && !state.gameOver) { if (model.paused) model.paused = false else model.pause() }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Manual picks are disabled in auto mode and for a destroyed battery; the
                        // selected one is highlighted.
                        for (i in 0 until 3) ArcadeButton("${batteryNames[i]} ${state.ammo[i]}", Modifier.weight(1f), SteveColors.cyan, model.selectedBattery == i, enabled = !model.autoBattery && state.batteries[i], height = 44.dp, textSize = 15.sp) { model.selectedBattery = i }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) { Txt("Auto battery", 16.sp, Color.White, FontWeight.Bold, Modifier.weight(1f)); Switch(model.autoBattery, model::setAuto) }
                    Row(verticalAlignment = Alignment.CenterVertically) { Txt("Sound", 16.sp, Color.White, FontWeight.Bold, Modifier.weight(1f)); Switch(model.sound, model::updateSound) }
                } }
                if (wide) {
                    // The height fits the space less padding and leaves 300 dp beside a 4:3 world.
                    // At 1000 × 600 dp it is min(584, 525) = 525, giving a world 700 dp wide, and
                    // it is never below 150 dp.
                    val worldHeight = minOf(maxHeight - 16.dp, (maxWidth - 300.dp) * 0.75f).coerceAtLeast(150.dp)
                    Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Height / 0.75 gives the width, keeping 4:3.
                        MissileWorld(model, Modifier.size(worldHeight / 0.75f, worldHeight))
                        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) { hud(); controls() }
                    }
                } else {
                    Column(Modifier.verticalScroll(rememberScrollState()).padding(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Stacked, the world takes the full width at 4:3 between the score tiles
                        // and the controls.
                        hud(); MissileWorld(model, Modifier.fillMaxWidth().aspectRatio(4f / 3f)); controls()
                    }
                }
            }
        }
    }
    if (stats) StatsDialog { stats = false }
}

/** The 1000×750 world drawn to scale; a tap fires at the point under it. */
@Composable
private fun MissileWorld(model: MissileCommandModel, modifier: Modifier) {
    // The tap is scaled by each axis's fraction of the canvas, so a tap at half the canvas width
    // fires at half MissileState.width.
    Canvas(modifier.semantics { contentDescription = "Missile Command sky" }.pointerInput(model) {
        detectTapGestures { at -> model.fire(MPoint(at.x / size.width * MissileState.width, at.y / size.height * MissileState.height)) }
    }) {
        // Reading revision redraws the world after every step and shot.
        model.revision
        val state = model.state
        // Both axes use the width scale, which matches the height scale only because both layouts
        // keep the canvas at the world's 4:3 shape.
        val s = size.width / MissileState.width.toFloat()
        fun p(point: MPoint) = Offset(point.x.toFloat() * s, point.y.toFloat() * s)
        val ground = MissileState.ground.toFloat() * s
        drawRect(Brush.verticalGradient(listOf(Color(0.01f, 0.02f, 0.08f), Color(0.06f, 0.09f, 0.25f))))
        drawRect(Color(0.35f, 0.25f, 0.12f), Offset(0f, ground), Size(size.width, size.height - ground))
        // Each city's x and its alive flag share an index.
        MissileState.cityX.forEachIndexed { i, x -> city(x.toFloat() * s, ground, s, state.cities[i]) }
        MissileState.batteryX.forEachIndexed { i, x ->
            val cx = x.toFloat() * s
            val hill = Path().apply { moveTo(cx - 42 * s, ground); lineTo(cx - 18 * s, ground - 24 * s); lineTo(cx + 18 * s, ground - 24 * s); lineTo(cx + 42 * s, ground); close() }
            // A destroyed battery is grey, the manually selected one gold, and all others cyan.
            drawPath(hill, if (!state.batteries[i]) Color.DarkGray else if (model.selectedBattery == i && !model.autoBattery) SteveColors.gold else SteveColors.cyan)
            // One pip per shell left, in two rows of five.
            repeat(state.ammo[i]) { a -> drawCircle(Color.White, 2.5f * s, Offset(cx + ((a % 5) - 2) * 8 * s, ground + (14 + a / 5 * 9) * s)) }
        }
        for (m in state.missiles) {
            // Colours vary by missile kind; only kind 1 also gets a ring at its target.
            val color = when (m.kind) { 1 -> SteveColors.cyan; 2 -> Color.Magenta; 3 -> SteveColors.amber; else -> SteveColors.coral }
            drawLine(color.copy(alpha = .7f), p(m.start), p(m.point), 2f * s)
            drawCircle(Color.White, 3f * s, p(m.point))
            if (m.kind == 1) drawCircle(SteveColors.cyan, 5f * s, p(m.target), style = Stroke(1.5f))
        }
        // Hostile blasts are coral and the player's blasts gold, each drawn at its current radius.
        for (b in state.blasts) drawCircle((if (b.hostile) SteveColors.coral else SteveColors.gold).copy(alpha = .75f), b.radius.toFloat() * s, p(b.point))
        // A satellite is a disc with a cyan bar; any other craft is a flat grey oval.
        for (plane in state.aircraft) {
            val c = p(plane.point)
            if (plane.satellite) { drawCircle(Color.LightGray, 8f * s, c); drawLine(SteveColors.cyan, c - Offset(16 * s, 0f), c + Offset(16 * s, 0f), 4f * s) }
            else drawOval(Color.LightGray, c - Offset(16 * s, 5 * s), Size(32 * s, 10 * s))
        }
        // The crosshair marks model.aim.
        val aim = p(model.aim)
        drawCircle(SteveColors.mint, 10f * s, aim, style = Stroke(1.5f))
        drawLine(SteveColors.mint, aim - Offset(16 * s, 0f), aim + Offset(16 * s, 0f), 1.5f)
        drawLine(SteveColors.mint, aim - Offset(0f, 16 * s), aim + Offset(0f, 16 * s), 1.5f)
    }
}

/**
 * A destroyed city is a low grey strip; a living one is four mint towers of differing heights.
 */
private fun DrawScope.city(x: Float, ground: Float, s: Float, alive: Boolean) {
    if (!alive) { drawRect(Color.DarkGray, Offset(x - 22 * s, ground - 5 * s), Size(44 * s, 5 * s)); return }
    listOf(-22f to 18f, -12f to 30f, 0f to 22f, 10f to 34f).forEach { (dx, h) -> drawRect(SteveColors.mint, Offset(x + dx * s, ground - h * s), Size(11 * s, h * s)) }
}
