/*
 * Runs one arcade game full screen on an ArcadeEngine. The engine's snapshot drives every readout,
 * overlay and enabled state, and button presses and swipes go back to it through press, start,
 * pause, resume and setting. ArcadeScreen creates one engine per game kind, ties its activation to
 * the host lifecycle and destroys it on disposal. It then picks the Portrait or Landscape layout
 * from the measured size, and both layouts share Playfield, PrimaryButton, Controls and the
 * readout panels. Hold buttons report true on press and false on release, so a key stays held as
 * long as the finger is down. Local flags show the pause, settings, help and stats dialogs, and
 * every path that opens one from the game (back, stats, settings, How to Play) pauses the engine
 * first.
 */
package com.belsatra.stevesgames.games

import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belsatra.stevesgames.ui.AccountStatus
import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.Haptics
import com.belsatra.stevesgames.ui.IconButton
import com.belsatra.stevesgames.ui.MessageBanner
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.StatsDialog
import com.belsatra.stevesgames.ui.SteveBackdrop
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt

// Pauses the engine while the host is paused and reactivates it on resume.
private fun DisposableEffectScope.bindEngineToLifecycle(
    lifecycle: Lifecycle,
    engine: ArcadeEngine,
): DisposableEffectResult {
    // Only ON_PAUSE and ON_RESUME are handled. Other events such as ON_STOP or ON_DESTROY fall
    // through and do not touch the engine.
    val observer =
        LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE) {
                engine.deactivate()
            } else if (e == Lifecycle.Event.ON_RESUME) {
                engine.activate()
            }
        }
    // Under the Lifecycle contract, a new observer is sent the events up to the current state. If
    // the host is already resumed, this delivers ON_RESUME right away and calls activate.
    lifecycle.addObserver(observer)
    // Activates the engine even when the host is not yet resumed. When it is resumed, activate can
    // run twice in a row on entry: once from the catch-up ON_RESUME and once here.
    engine.activate()
    // Runs when the engine or lifecycle key changes or the screen leaves composition. The observer
    // is removed before deactivating, so a later lifecycle event cannot reactivate an engine this
    // effect no longer binds.
    return onDispose {
        lifecycle.removeObserver(observer)
        engine.deactivate()
    }
}

/**
 * Hides the pause dialog and resumes play in one step. The flag comes in as a MutableState rather
 * than a delegated var, so this plain function can write the state that ArcadeScreen owns.
 */
private fun resumeFromPauseMenu(
    engine: ArcadeEngine,
    showPauseMenu: MutableState<Boolean>,
) {
    showPauseMenu.value = false
    engine.resume()
}

/**
 * Top bar with the back button, the title and two more icon buttons. Each callback is forwarded as
 * given, so any pausing happens in the caller's lambdas. The title takes the width left between
 * the fixed 44 dp buttons through weight(1f). It wraps to at most two lines and uses 24 sp instead
 * of 32 sp when compact.
 */
@Composable
private fun ArcadeHeader(
    kind: ArcadeKind,
    compact: Boolean,
    onBack: () -> Unit,
    onStats: () -> Unit,
    onSettings: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton("\u2039", buttonSize = 44.dp, onClick = onBack)
        Txt(
            kind.title,
            if (compact) 24.sp else 32.sp,
            SteveColors.ivory,
            FontWeight.ExtraBold,
            Modifier.weight(1f),
            maxLines = 2,
        )
        IconButton("\ud83d\udcca", buttonSize = 44.dp, onClick = onStats)
        IconButton("\u2699", buttonSize = 44.dp, onClick = onSettings)
    }
}

/**
 * Portrait layout stacks, top to bottom: the stat tiles, game-specific readouts, the playfield,
 * the message, the control pad and the action buttons. Only the playfield has a weighted height,
 * so every other row keeps its natural or fixed size and the playfield takes whatever height is
 * left.
 */
@Composable
private fun ColumnScope.Portrait(
    kind: ArcadeKind,
    engine: ArcadeEngine,
    width: Dp,
    onNewGame: () -> Unit,
) {
    // Every readout and enabled flag below reads this one snapshot value, taken at composition
    // time.
    val snapshot = engine.snapshot
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each stat is a label/value pair destructured from the list, and all tiles share the row
        // width equally. The last StatTile argument is true when the screen is under 700 dp wide,
        // e.g. 411 dp on a phone gives true.
        snapshot.stats.forEachIndexed { index, (label, value) ->
            // Alternate the kind's tint and gold across the stat tiles.
            StatTile(
                label,
                value,
                Modifier.weight(1f),
                if (index % 2 == 0) kind.tint else SteveColors.gold,
                width < 700.dp,
            )
        }
    }
    // In portrait, both the asteroid instruments and the swarm status card are always drawn in
    // their compact form.
    if (kind == ArcadeKind.SuperAsteroids) {
        Instruments(kind, snapshot, true)
    }
    if (kind == ArcadeKind.GalacticSwarm) {
        SwarmStatus(snapshot, true)
    }
    Playfield(kind, engine, Modifier.weight(1f).fillMaxWidth())
    // The message is hidden once the round is finished, because Playfield's finished overlay shows
    // the same message (or a fallback line) in that state.
    if (snapshot.message.isNotEmpty() && !snapshot.finished) {
        Txt(
            snapshot.message,
            19.sp,
            kind.tint,
            FontWeight.Bold,
            Modifier.fillMaxWidth(),
            TextAlign.Center,
        )
    }
    // Fixed pad height: 112 dp for direction-pad games, 164 dp for Tetris's three rows, and 78 dp
    // otherwise. compact is false here, so Tetris keeps its Left/Right row and the remaining kinds
    // get Left, Right (Thrust) and Fire in one row.
    Controls(
        kind,
        engine,
        (if (kind.usesDirections) 112 else if (kind == ArcadeKind.Tetris) 164 else 78).dp,
        false,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PrimaryButton(kind, engine, Modifier.weight(1f))
        if (kind == ArcadeKind.Tetris) {
            // Hold is a tap, not a hold, so only pressed=true is sent. It is enabled only while
            // the snapshot allows holding and a round is running and unpaused.
            ArcadeButton(
                "Hold",
                Modifier.weight(1f),
                kind.tint,
                enabled = snapshot.canHold && !snapshot.paused && !snapshot.ready,
                onClick = { engine.press("hold", true) },
            )
        }
        // Pauses first and then calls onNewGame, which in ArcadeScreen is engine.start(). The
        // button is disabled while ready, because the primary button already starts a round in
        // that state.
        ArcadeButton(
            "New Game",
            Modifier.weight(1f),
            kind.tint,
            enabled = !snapshot.ready,
            onClick = {
                engine.pause()
                onNewGame()
            },
        )
    }
}

// Lays out the landscape arcade screen: the stat tiles, hold and
// direction buttons, the playfield, the control pad and the game buttons.
@Composable
private fun ColumnScope.Landscape(
    kind: ArcadeKind,
    engine: ArcadeEngine,
    compact: Boolean,
    maxWidth: Dp,
    onNewGame: () -> Unit,
    onHowToPlay: () -> Unit
) {
    // Landscape reads the same snapshot as Portrait. Stats 0 and 1 go to the left panel and stats
    // 2 and 3 to the right one.
    val snapshot = engine.snapshot
    // Narrow panels drop the New Game, How to Play and account rows and shrink tiles and pads.
    // This happens on any compact screen or below 850 dp of width.
    val narrowPanels = compact || maxWidth < 850.dp
    // compact is checked first, so an 800×380 dp phone gets 185 dp. Wide screens get 19% of the
    // width clamped to 180–245 dp: 1000 dp gives 190 dp, and 1400 dp gives 266 dp, clamped to 245.
    // A non-compact width under 850 dp gets a fixed 144 dp.
    val panelWidth = when {
        compact -> 185.dp
        maxWidth >= 850.dp -> minOf(245.dp, maxOf(180.dp, maxWidth * .19f))
        else -> 144.dp
    }
    // The row takes all column height left below the header and any error banner. Its children
    // align to the top so the side panels start level with the playfield.
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 18.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The left panel scrolls vertically, so its tiles and buttons stay reachable on short
        // screens instead of being clipped.
        Column(
            Modifier.width(panelWidth).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // getOrNull skips a tile when a game reports fewer stats. Stats beyond index 3 have no
            // place in landscape.
            snapshot.stats.getOrNull(0)?.let {
                StatTile(it.first, it.second, Modifier.fillMaxWidth(), kind.tint, narrowPanels)
            }
            snapshot.stats.getOrNull(1)?.let {
                StatTile(it.first, it.second, Modifier.fillMaxWidth(), SteveColors.gold, narrowPanels)
            }
            // Controls is called with compact=true in landscape, which drops Tetris's Left/Right
            // row. Those two buttons therefore live here, next to Hold.
            if (kind == ArcadeKind.Tetris) {
                ArcadeButton(
                    "Hold",
                    Modifier.fillMaxWidth(),
                    kind.tint,
                    enabled = snapshot.canHold && !snapshot.paused && !snapshot.ready,
                    height = 48.dp
                ) { engine.press("hold", true) }
                // Unlike Hold, these HoldButtons send true on press and false on release, so the
                // engine sees the key as held for as long as the finger stays down.
                Row(
                    Modifier.height(if (compact) 48.dp else 72.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    HoldButton("←", "Left", kind.tint, Modifier.weight(1f).fillMaxHeight()) {
                        engine.press("left", it)
                    }
                    HoldButton("→", "Right", kind.tint, Modifier.weight(1f).fillMaxHeight()) {
                        engine.press("right", it)
                    }
                }
            }
            // The instruments follow narrowPanels. The swarm card is left out entirely on compact
            // screens to save height.
            if (kind == ArcadeKind.SuperAsteroids) Instruments(kind, snapshot, narrowPanels)
            if (kind == ArcadeKind.GalacticSwarm && !compact) SwarmStatus(snapshot, false)
            // For kinds without a direction pad other than Tetris, the compact pad from Controls
            // holds only Thrust and Fire. Left/Right movement is therefore placed here.
            if (!kind.usesDirections && kind != ArcadeKind.Tetris) {
                Row(
                    Modifier.height(if (compact) 52.dp else 78.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    HoldButton("←", "Left", kind.tint, Modifier.weight(1f).fillMaxHeight()) {
                        engine.press("left", it)
                    }
                    HoldButton("→", "Right", kind.tint, Modifier.weight(1f).fillMaxHeight()) {
                        engine.press("right", it)
                    }
                }
            }
            PrimaryButton(kind, engine, Modifier.fillMaxWidth())
            // These rows appear only on wide panels. On narrow ones, New Game and help are reached
            // through the settings dialog.
            if (!narrowPanels) {
                ArcadeButton(
                    "New Game",
                    Modifier.fillMaxWidth(),
                    kind.tint,
                    enabled = !snapshot.ready
                ) {
                    engine.pause()
                    onNewGame()
                }
                // Pauses before onHowToPlay, which in ArcadeScreen only raises the help flag.
                ArcadeButton("How to Play", Modifier.fillMaxWidth(), Color.White) {
                    engine.pause()
                    onHowToPlay()
                }
                AccountStatus()
            }
        }
        // The playfield takes the width left between the two fixed-width panels and the full row
        // height.
        Playfield(kind, engine, Modifier.weight(1f).fillMaxHeight())
        Column(
            Modifier.width(panelWidth).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            snapshot.stats.getOrNull(2)?.let {
                StatTile(it.first, it.second, Modifier.fillMaxWidth(), kind.tint, narrowPanels)
            }
            snapshot.stats.getOrNull(3)?.let {
                StatTile(it.first, it.second, Modifier.fillMaxWidth(), SteveColors.gold, narrowPanels)
            }
            // Unlike Portrait, the message stays visible here after the round has finished.
            if (snapshot.message.isNotEmpty()) {
                Txt(
                    snapshot.message,
                    20.sp,
                    kind.tint,
                    FontWeight.Bold,
                    Modifier.fillMaxWidth(),
                    align = TextAlign.Center
                )
            }
            // The pad height depends on kind and panel size. For example, a direction-pad game
            // gets 190 dp on wide panels and 140 dp on narrow ones, and any other kind without
            // special handling gets 100 dp or 70 dp.
            Controls(
                kind,
                engine,
                when {
                    kind.usesDirections -> if (narrowPanels) 140.dp else 190.dp
                    // Tetris here has only Spin and Down/Drop rows, because Left/Right sit in the
                    // left panel. Its height is 100 dp when compact, 112 dp when only narrow, and
                    // 160 dp otherwise.
                    kind == ArcadeKind.Tetris -> if (compact) 100.dp else if (narrowPanels) 112.dp else 160.dp
                    kind == ArcadeKind.SuperAsteroids -> if (narrowPanels) 112.dp else 180.dp
                    else -> if (narrowPanels) 70.dp else 100.dp
                },
                true
            )
        }
    }
}

/** Full-screen arcade game: header, stat tiles, playfield and controls, in portrait or landscape. */
@Composable
fun ArcadeScreen(id: String, onExit: () -> Unit) {
    // GameScreen routes only the six arcade ids here.
    val kind = ArcadeKind.byId(id)!!
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // One engine per kind: switching kind builds a fresh engine with the current context, and the
    // effects keyed on it tear down the old one.
    val engine = remember(kind) { ArcadeEngine(ctx, kind) }
    // Kept as a MutableState object rather than a delegated var, so it can be handed to
    // resumeFromPauseMenu.
    val showPauseMenu = remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showStats by remember { mutableStateOf(false) }

    // Keyed on both engine and lifecycle, so a new lifecycle owner rebinds the observer without
    // destroying the engine.
    DisposableEffect(engine, lifecycle) { bindEngineToLifecycle(lifecycle, engine) }
    // Keyed only on the engine, so destroy runs when the engine is replaced or the screen leaves
    // composition, not when the lifecycle owner changes.
    DisposableEffect(engine) { onDispose { engine.destroy() } }

    // Leaving only happens when no round is in progress (ready or finished); otherwise back
    // pauses and opens the pause menu. The header's back button follows the same rule.
    val back = {
        if (engine.snapshot.ready || engine.snapshot.finished) onExit()
        else {
            engine.pause()
            showPauseMenu.value = true
        }
    }
    // System back uses the same lambda as the header's back button, so both follow one rule.
    BackHandler(onBack = back)
    // Only starts the engine. Every button that calls it pauses first or runs when no round is
    // active.
    val newGame = { engine.start() }

    SteveBackdrop {
        // System-bar insets and 12 dp of padding are removed before measuring, so compact and
        // landscape are judged on the usable area.
        BoxWithConstraints(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(12.dp)) {
            // Judged on the smaller side: 800×380 dp counts as compact because 380 < 600, while
            // 1280×800 does not.
            val compact = minOf(maxWidth, maxHeight) < 600.dp
            val width = maxWidth
            // Strictly wider than tall; a square area uses the portrait layout.
            val landscape = maxWidth > maxHeight
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp)) {
                ArcadeHeader(
                    kind,
                    compact,
                    back,
                    {
                        engine.pause()
                        showStats = true
                    },
                    {
                        engine.pause()
                        showSettings = true
                    },
                )
                // The banner shows above the layout whenever the engine reports an error, and the
                // game layout is still drawn below it.
                engine.error?.let { MessageBanner("The game could not start", it, SteveColors.coral) }
                // Only Landscape gets a help callback. Portrait has no How to Play button and
                // reaches help through settings.
                if (landscape) Landscape(kind, engine, compact, width, newGame) { showHelp = true }
                else Portrait(kind, engine, width, newGame)
            }
        }
    }

    // Dismissing the dialog only hides it without resuming, so the game stays paused and the
    // playfield overlay or primary button can still resume. confirmButton is left empty, so Resume
    // is the only button.
    if (showPauseMenu.value) {
        AlertDialog(
            onDismissRequest = { showPauseMenu.value = false },
            confirmButton = {},
            title = { Text("Paused") },
            text = {
                ArcadeButton("Resume", Modifier.fillMaxWidth(), kind.tint, primary = true) {
                    resumeFromPauseMenu(engine, showPauseMenu)
                }
            },
        )
    }
    // The settings dialog opens after a pause. Done only closes it, New game closes it and starts
    // a round, and How to play swaps it for the help dialog.
    if (showSettings) {
        ArcadeSettings(
            kind,
            engine,
            { showSettings = false },
            {
                showSettings = false
                newGame()
            },
            {
                showSettings = false
                showHelp = true
            },
        )
    }
    // Help does not resume the game on Done. The player resumes from the overlay or the primary
    // button.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = { TextButton(onClick = { showHelp = false }) { Text("Done") } },
            title = { Text("How to Play") },
            text = { Text(helpText(kind), Modifier.verticalScroll(rememberScrollState())) },
        )
    }
    // Closing stats only hides the dialog, and the engine stays paused from when it was opened.
    if (showStats) StatsDialog { showStats = false }
}

/**
 * Playfield hosts the engine's WebView inside a rounded, tinted frame. It reports its dp size to
 * the engine, adds a swipe layer for direction games, and draws a centred card whenever the round
 * is ready, paused or finished.
 */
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
        // These are dp sizes; they key the resize effect and set the overlay's size limits and
        // font choice.
        val w = maxWidth
        val h = maxHeight
        // Tell the engine how big the visible playfield really is.
        LaunchedEffect(w, h) {
            // Keyed on the dp size, so it reruns only when the playfield is resized.
            resizePlayfield(engine)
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
            // Declared after the AndroidView so it sits on top and gets the swipes.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(kind) {
                        // Reads swipes over the whole playfield and turns each one into a single
                        // direction press.
                        dragPlayfield(engine)
                    }
            )
        }

        // Translucent overlay (ready/paused/finished).
        if ((snap.ready || snap.finished || snap.paused)
            && w >= 160.dp && h >= 230.dp
        ) {
            // The card is drawn only when the playfield is at least 160×230 dp. On smaller
            // playfields, PrimaryButton is the only way to start or resume.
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
                // Paused wins over finished, so a finished round that is also paused still reads
                // Paused.
                Txt(
                    when {
                        snap.paused -> "Paused"
                        snap.finished -> "Game Over"
                        else -> "Ready?"
                    },
                    fontSize = if (w > 400.dp) 40.sp else 28.sp,
                    color = Color.White,
                    weight = FontWeight.ExtraBold
                )
                if (snap.finished) {
                    Txt(
                        text = snap.message.ifEmpty { "One more round?" },
                        fontSize = 18.sp, color = kind.tint, weight = FontWeight.SemiBold,
                        align = TextAlign.Center
                    )
                }
                // Uses the snap captured at this composition: paused resumes, and ready or
                // finished starts a new round.
                ArcadeButton(
                    text = if (snap.paused) "Resume"
                    else if (snap.finished) "Play Again" else "Let's Play",
                    modifier = Modifier.fillMaxWidth(),
                    color = kind.tint,
                    primary = true,
                    height = 56.dp,
                    onClick = {
                        if (snap.paused) engine.resume() else engine.start()
                    }
                )
            }
        }
    }
}

/**
 * PrimaryButton is the one button that starts, pauses or resumes a round. Its label and its action
 * both come from the same snap, so tapping always does what the label says.
 */
@Composable
private fun PrimaryButton(
    kind: ArcadeKind,
    engine: ArcadeEngine,
    modifier: Modifier
) {
    val snap = engine.snapshot
    // Paused is checked first. Ready or finished shows Play, and a running round shows Pause.
    val label = when {
        snap.paused -> "▶ Resume"
        snap.ready || snap.finished -> "▶ Play"
        else -> "⏸ Pause"
    }
    ArcadeButton(
        text = label,
        modifier = modifier,
        color = kind.tint,
        primary = true,
        onClick = {
            when {
                snap.paused -> engine.resume()
                snap.ready || snap.finished -> engine.start()
                else -> engine.pause()
            }
        }
    )
}

/**
 * HoldButton is a press-and-hold button. onChange gets true when a finger goes down and false when
 * it lifts or the gesture is cancelled, and the button dims to 70% opacity while held.
 */
@Composable
fun HoldButton(symbol: String, label: String, tint: Color, modifier: Modifier, onChange: (Boolean) -> Unit) {
    val pressed = remember { mutableStateOf(false) }
    // heightIn keeps at least 44 dp of touch height even when the parent passes a smaller size.
    val base = modifier
        .heightIn(min = 44.dp)
        .alpha(if (pressed.value) 0.7f else 1f)
        .background(
            brush = Brush.linearGradient(listOf(tint.copy(alpha = 0.34f), Color(0.025f, 0.065f, 0.09f))),
            shape = RoundedCornerShape(17.dp)
        )
        .border(BorderStroke(1.5.dp, tint.copy(alpha = 0.85f)), RoundedCornerShape(17.dp))
    // The gesture handler is remembered per onChange, so the same lambda is reused across
    // recompositions while the callback stays the same.
    val handlePress = remember<suspend PointerInputScope.() -> Unit>(onChange) {
        {
            detectTapGestures(onPress = { holdPress(pressed, onChange, it) })
        }
    }
    Box(
        modifier = base.pointerInput(Unit, handlePress),
        contentAlignment = Alignment.Center
    ) {
        // Below 66 dp of height, symbol and label sit side by side in one row; taller buttons
        // stack them.
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Short buttons lay symbol and label side by side, taller ones stack them
            if (maxHeight < 66.dp) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Txt(symbol, 22.sp, tint, weight = FontWeight.Bold)
                    Txt(label, 16.sp, tint, weight = FontWeight.Bold, maxLines = 1)
                }
            } else {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Txt(symbol, 24.sp, tint, weight = FontWeight.Bold)
                    Txt(label, 15.sp, tint, weight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Holds the pressed flag and the engine key for the whole press. The finally block sets both back
 * to false even when awaitRelease ends by cancellation or the coroutine is cancelled, so a key is
 * never left held.
 */
private suspend fun PressGestureScope.holdPress(
  down: MutableState<Boolean>,
  onChange: (Boolean) -> Unit,
  offset: Offset,
) {
  try {
    down.value = true
    // The haptic tick fires once per press, before the engine is told.
    Haptics.selection()
    onChange(true)
    awaitRelease()
  } finally {
    down.value = false
    onChange(false)
  }
}

// On-screen control pad for each game kind; each key is drawn by controlsHold().
@Composable
private fun Controls(kind: ArcadeKind, engine: ArcadeEngine, height: Dp, compact: Boolean) {
    // Every key uses the kind's tint, except Fire, which is passed coral.
    val tint = kind.tint
    // The fixed height is split among weighted rows or columns inside, so each key grows to fill
    // its share.
    Box(Modifier.height(height)) {
        // Three equal columns: Left, then Up above Down, then Right.
        if (kind.usesDirections) {
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    controlsHold(tint, engine, "←", "Left", "left")
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        controlsHold(tint, engine, "↑", "Up", "up")
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        controlsHold(tint, engine, "↓", "Down", "down")
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    controlsHold(tint, engine, "→", "Right", "right")
                }
            }
        } else if (kind == ArcadeKind.Tetris) {
            // Spin buttons share one label but send different keys, rotate-ccw and rotate-cw. In
            // compact mode the Left/Right row is dropped and the other two rows split the height.
            Column(
                Modifier,
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                if (!compact) Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { controlsHold(tint, engine, "←", "Left", "left") }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { controlsHold(tint, engine, "→", "Right", "right") }
                }
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { controlsHold(tint, engine, "⟲", "Spin", "rotate-ccw") }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { controlsHold(tint, engine, "⟳", "Spin", "rotate-cw") }
                }
                Row(
                    Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { controlsHold(tint, engine, "↓", "Down", "down") }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { controlsHold(tint, engine, "⤓", "Drop", "drop") }
                }
            }
        } else {
            // The compact pad stacks Thrust (Asteroids only) above Fire. For Asteroids, the Fire
            // label shows the current weapon name from the snapshot.
            if (compact) {
                Column(
                    Modifier,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    if (kind == ArcadeKind.SuperAsteroids) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            controlsHold(tint, engine, "🔥", "Thrust", "thrust")
                        }
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        controlsHold(
                            tint,
                            engine,
                            "✸",
                            if (kind == ArcadeKind.SuperAsteroids) engine.snapshot.weapon else "Fire",
                            "fire",
                            SteveColors.coral
                        )
                    }
                }
            } else {
            // The full pad is a single row of Left, Right, Thrust (Asteroids only) and Fire. Here
            // Fire is always labelled Fire.
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { controlsHold(tint, engine, "←", "Left", "left") }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { controlsHold(tint, engine, "→", "Right", "right") }
                if (kind == ArcadeKind.SuperAsteroids) {
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        controlsHold(tint, engine, "🔥", "Thrust", "thrust")
                    }
                }
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    controlsHold(tint, engine, "✸", "Fire", "fire", SteveColors.coral)
                }
            }
            }
        }
    }
}

/**
 * A press-and-hold control button that forwards its pressed state to the engine under the given key.
 */
@Composable
private fun controlsHold(tintDefault: Color, engine: ArcadeEngine, symbol: String, label: String, key: String, tint: Color = tintDefault, modifier: Modifier = Modifier) {
    // The button fills the box it is given. The engine callback is remembered per engine and key,
    // so each key keeps one stable lambda across recompositions.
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
    // Tinted card. compact changes its padding and moves the fuel text into the weapon row.
    Column(
        Modifier.fillMaxWidth().background(kind.tint.copy(alpha = 0.10f), RoundedCornerShape(14.dp)).padding(if (compact) 8.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Weapon name and power share the row, and the fuel text is appended on the right only
        // when compact.
        Row {
            Txt("${snapshot.weapon} ${snapshot.power}", color = kind.tint, fontSize = 18.sp, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (compact) Txt("Fuel ${snapshot.fuel}", color = SteveColors.mint, fontSize = 18.sp, weight = FontWeight.Bold)
        }
        if (!compact) Txt("Fuel ${snapshot.fuel}", color = SteveColors.mint, fontSize = 20.sp, weight = FontWeight.Bold)
        // Fuel is read against 600: fuel 300 gives 0.5, and anything over 600 clamps to a full
        // bar.
        val fuelProgress = remember(snapshot) { { (snapshot.fuel / 600f).coerceIn(0f, 1f) } }
        LinearProgressIndicator(progress = fuelProgress, Modifier.fillMaxWidth(), color = SteveColors.mint)
        // Charge is nullable, and its row and bar are drawn only when a value is present.
        snapshot.charge?.let {
            Row {
                Txt("Charge", color = kind.tint, fontSize = 17.sp, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // toInt truncates, so a charge of 42.7 shows as 42% while the bar below uses
                // 0.427.
                Txt("${it.toInt()}%", color = kind.tint, fontSize = 17.sp, weight = FontWeight.Bold)
            }
            val chargeProgress = remember(it) { { (it / 100.0).toFloat().coerceIn(0f, 1f) } }
            LinearProgressIndicator(progress = chargeProgress, Modifier.fillMaxWidth(), color = kind.tint)
        }
        if (!compact) Txt(snapshot.nickname, color = Color.White, fontSize = 19.sp, weight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center)
        // Minutes and zero-padded seconds: 125 seconds shows as 2:05.
        if (!compact) Txt(String.format("%d:%02d", snapshot.seconds / 60, snapshot.seconds % 60), color = kind.tint, fontSize = 25.sp, weight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(), align = TextAlign.Center, monospace = true)
    }
}

/**
 * Card that shows the current swarm stage type and its progress. The accent colour is gold for a
 * challenge stage, coral for a captured fighter, and cyan otherwise.
 */
@Composable
private fun SwarmStatus(snapshot: ArcadeSnapshot, compact: Boolean) {
    val accent = when {
        snapshot.swarmChallenge -> SteveColors.gold
        snapshot.swarmCaptured -> SteveColors.coral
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
        // Title priority is challenge, then dual fighter, then captured, then the default. A dual
        // fighter keeps the cyan accent unless it is also in a challenge stage.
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
        // The counts and bar are hidden while the round is in the ready state.
        if (!snapshot.ready) {
            Txt(
                if (snapshot.swarmChallenge) "${snapshot.swarmHits} / 32 hits"
                else "${snapshot.swarmRemaining} enemies left",
                if (compact) 18.sp else 24.sp, Color.White, FontWeight.Bold
            )
            // Both modes count out of 32. A challenge stage uses hits, and a normal stage uses
            // enemies destroyed: 20 remaining gives 12/32 = 0.375, and over 32 remaining clamps to
            // 0.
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

// Settings dialog for the arcade, laying out game-specific options (board, speed, ghosts, sound and debug)
// in a scrolling column.
@Composable
private fun ArcadeSettings(
    kind: ArcadeKind,
    engine: ArcadeEngine,
    onDone: () -> Unit,
    onNew: () -> Unit,
    onHelp: () -> Unit
) {
    // Every control reads its current value from this map and writes through engine.setting. What
    // the dialog shows is therefore whatever the engine reports back in its snapshot.
    val settings = engine.snapshot.settings
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone) { Text("Done") } },
        title = { Text("Settings") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (kind == ArcadeKind.Snake) {
                    // Board sizes run 16, 18, … 34, ten even values; speed runs 1 to 10.
                    ArcadeSettingsPicker(settings, engine, "Board size", "size", (16..34 step 2).toList(), null)
                    ArcadeSettingsPicker(settings, engine, "Speed", "speed", (1..10).toList(), null)
                    ArcadeSettingsPicker(
                        settings,
                        engine,
                        "Bonus food",
                        "bonusChance",
                        listOf(0, 10, 25, 50, 75, 100),
                        listOf("0%", "10%", "25%", "50%", "75%", "100%"),
                    )
                    Text("Changing board size starts a fresh board. Bonus food is worth 50 points and grows your snake by five.", fontSize = 13.sp)
                }
                if (kind == ArcadeKind.Pacman) {
                    ArcadeSettingsPicker(settings, engine, "Speed", "speed", listOf(1, 2, 3, 4), listOf("Relaxed", "Classic", "Fast", "Turbo"))
                    ArcadeSettingsPicker(settings, engine, "Ghost difficulty", "difficulty", listOf(1, 2, 3, 4), listOf("Easy", "Normal", "Hard", "Expert"))
                    // The hint changes with state: before or after a round it says to pick now,
                    // and during a round it says the values apply to the next game.
                    Text(
                        if (engine.snapshot.ready || engine.snapshot.finished) "As on the web, choose speed and difficulty before starting a game." else "Speed and difficulty can be changed before the next game.",
                        fontSize = 13.sp
                    )
                }
                if (kind == ArcadeKind.SuperAsteroids) {
                    // A missing or non-Boolean entry is treated as debug off and sound on.
                    val debug = settings["debug"] as? Boolean ?: false
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Sound effects", modifier = Modifier.weight(1f))
                        Switch(checked = settings["sound"] as? Boolean ?: true, onCheckedChange = remember(engine) { { engine.setting("sound", it) } })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Cheat / debug mode", modifier = Modifier.weight(1f))
                        Switch(checked = debug, onCheckedChange = remember(engine) { { engine.setting("debug", it) } })
                    }
                    if (debug) {
                        // Each button sends its ability name as the value of the spawn setting.
                        listOf("cannon", "laser", "shield", "mine", "ufo").forEach { ability ->
                            TextButton(onClick = remember(engine, ability) { { engine.setting("spawn", ability) } }) { Text(ability) }
                        }
                        Text("This is the web game's debug option. Its scoring behavior is unchanged.", fontSize = 13.sp)
                    }
                }
                // Both buttons only call back. ArcadeScreen closes this dialog first, then starts
                // a round or opens help.
                TextButton(onClick = onNew) { Text("New game") }
                TextButton(onClick = onHelp) { Text("How to play") }
                Text(
                    "Your run pauses when you leave or switch apps. Return and tap Resume. Saves and statistics belong only to the selected local or signed-in profile.",
                    fontSize = 13.sp
                )
            }
        },
    )
}

// Horizontally scrolling row of selectable chips for one integer setting; without labels the values are shown.
@Composable
private fun ArcadeSettingsPicker(
    map: Map<String, Any>,
    engine: ArcadeEngine,
    title: String,
    key: String,
    values: List<Int>,
    labels: List<String>? = null
) {
    Text(title, fontWeight = FontWeight.SemiBold)
    // A missing or non-numeric entry selects the first value. For example, a Snake map without
    // size marks the 16 chip as selected. values must be non-empty, because values[0] is the
    // fallback.
    val current = (map[key] as? Number)?.toInt() ?: values[0]
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Labels are matched by index; when labels is null or shorter than values, the number
        // itself is shown.
        values.forEachIndexed { index, value ->
            FilterChip(selected = current == value, onClick = { engine.setting(key, value) }, label = { Text(labels?.getOrNull(index) ?: value.toString()) })
        }
    }
}

/**
 * The when has no else branch, so it must cover every ArcadeKind, and a new kind needs a help text
 * here before the code compiles.
 */
private fun helpText(kind: ArcadeKind) = when (kind) {
    ArcadeKind.SpaceInvaders -> "Move left and right while holding Fire. Only one player shot can be in flight at a time. Your shields erode under fire—from either side.\n\nTop-row invaders are worth 30 points, middle rows 20, and bottom rows 10. Hit a passing mothership for a surprise bonus. Clear waves before the fleet reaches your ship."
    ArcadeKind.SuperAsteroids -> "Hold Left or Right to rotate; hold Thrust to accelerate. Tap Fire for cannon shots or mines. Hold Fire for the laser or shield, then release to recharge.\n\nCollect C, L, S, and M powerups. Matching weapons upgrade to power 3. Green fuel pods replenish fuel. Clear every asteroid to reach the next level. Watch for UFOs—and your own returning shots and mine shrapnel."
    ArcadeKind.GalacticSwarm -> "Move left and right while holding Fire. Bosses take two hits. Dive attackers track your position, and returning ships fly at a limited speed.\n\nGold tractor rings warn you for one second before turning green and becoming dangerous. Move out of the beam to avoid capture. Destroy a boss carrying your fighter while it is away from formation to rescue your ship and gain a dual fighter. Shooting it in formation turns the captive hostile.\n\nStage 3, then every fourth stage, is a challenging stage. Hit all 32 enemies for a 10,000-point bonus."
    ArcadeKind.Tetris -> "Move with Left and Right. Use either Spin button to rotate in that direction. Down lowers the piece; Drop places it instantly. Hold swaps your piece once per turn. The shadow shows its landing spot; Next shows three upcoming pieces.\n\nClear 1, 2, 3, or 4 lines for 100, 300, 500, or 800 points multiplied by the current level. Every ten lines increases the level. Soft drops earn 1 point per row; hard drops earn 2."
    ArcadeKind.Pacman -> "Use the direction controls or swipe the maze. Turns are buffered until the next opening.\n\nPellets score 10; power pellets score 50 and let you chase the ghosts. Consecutive ghosts score 200, 400, 800, then 1,600 points. Tunnels wrap across the maze. Finish all pellets to advance through the changing mazes.\n\nChoose speed and ghost difficulty before starting."
    ArcadeKind.Snake -> "Use the direction controls or swipe to turn. You cannot reverse directly into yourself.\n\nRed food scores 10 and grows your snake by one. Blue bonus food scores 50 and grows it by five. Avoid the walls and your own body.\n\nChoose board size, speed, and bonus-food chance in Game Settings."
}

/**
 * Each drag gesture becomes at most one direction press. The movement is summed from start to end,
 * and the larger axis picks the direction, with ties going vertical. For example, (40, -10) gives
 * right, (5, -30) gives up, and (10, 10) is ignored because neither axis reaches 16 px.
 */
private suspend fun PointerInputScope.dragPlayfield(engine: ArcadeEngine) {
  var drag = Offset.Zero
  // Only pressed=true is sent for a swipe, with no matching release, unlike the HoldButtons.
  detectDragGestures(
    onDragStart = { drag = Offset.Zero },
    onDragEnd = {
      if (maxOf(kotlin.math.abs(drag.x), kotlin.math.abs(drag.y)) >= 16f) {
        val direction = if (kotlin.math.abs(drag.x) > kotlin.math.abs(drag.y)) {
          if (drag.x > 0f) "right" else "left"
        } else {
          if (drag.y > 0f) "down" else "up"
        }
        engine.press(direction, true)
      }
    },
    onDrag = { change, amount ->
      change.consume()
      drag += amount
    },
  )
}

/**
 * Passes the dp values as plain floats, not pixels, so the engine receives the playfield size in
 * dp.
 */
private fun BoxWithConstraintsScope.resizePlayfield(engine: ArcadeEngine) {
  engine.resize(maxWidth.value, maxHeight.value)
}
