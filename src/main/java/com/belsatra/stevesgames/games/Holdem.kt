/*
 * Draws the Texas Hold'em screen in Jetpack Compose on top of a TexasHoldemGame that holds the
 * game state and rules. HoldemScreen remembers one game per screen and shows an intro with
 * lifetime metrics until the game has started. After that it hands the game and its rev counter to
 * TexasHoldemTable, which lays out the felt (opponent seats, pot, hero seat), the five-card board
 * and the action bar. Buttons call straight into the game (fold, checkOrCall, raise, allIn,
 * dealHand), and the seats are non-skippable so they redraw from the game's plain fields. Table
 * settings are edited as a draft in the HoldemSetup dialog and reach the game only through
 * applyConfig, while amounts show as money on cash tables and as plain chip counts otherwise.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.belsatra.stevesgames.core.GameMoney
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.ui.AccountStatus
import com.belsatra.stevesgames.ui.SteveBackdrop
import com.belsatra.stevesgames.ui.StatsDialog
import com.belsatra.stevesgames.ui.GameHeader
import com.belsatra.stevesgames.ui.StatTile
import com.belsatra.stevesgames.ui.ArcadeButton
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableIntStateOf
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.layout.height
import androidx.compose.ui.geometry.Offset
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonSkippableComposable
import com.belsatra.stevesgames.core.PlayingCard

/**
 * Short aliases for the two theme colours used throughout the table.
 */
private val hGold = SteveColors.gold
private val hMint = SteveColors.mint

// Card back: a spade on a dark teal gradient panel with a gold outline.
@Composable
private fun HoldemBack(modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(7.dp)
    // The 0.69 width-to-height ratio is shared with the card face, the board placeholders and the
    // card-width formulas below, so a card 69 dp wide is 100 dp tall.
    Box(
        modifier.aspectRatio(0.69f).background(
            Brush.linearGradient(
                colors = listOf(Color(0.04f, 0.23f, 0.23f), Color(0.02f, 0.12f, 0.12f)),
            ), shape,
        ).border(BorderStroke(1.dp, hGold.copy(alpha = 0.5f)), shape).padding(3.dp),
        contentAlignment = Alignment.Center,
    ) { Txt("♠", 16.sp, hGold.copy(alpha = 0.6f)) }
}

// Card face: the rank and suit on an ivory panel, red for hearts and diamonds. Same 0.69 shape as
// HoldemBack; the label scales with the card's width.
@Composable
fun PokerCardFace(card: PlayingCard, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(7.dp)
    BoxWithConstraints(
        modifier.aspectRatio(0.69f).background(SteveColors.ivory, shape)
            .border(BorderStroke(1.dp, Color.Black.copy(alpha = 0.3f)), shape).padding(3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text size follows the measured width, so a 60 dp card gets a 25.2 sp label (60 ×
        // 0.42). The colour comes from the suit's isRed flag, and maxLines keeps a label such as
        // 10 on one line.
        Txt(card.shortName, (maxWidth.value * 0.42f).sp, if (card.suit.isRed) Color(0.8f, 0.1f, 0.14f) else Color.Black,
            FontWeight.Bold, maxLines = 1)
    }
}

@Composable
fun HoldemScreen(onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The game is remembered so it survives recomposition. It receives the composition's coroutine
    // scope, which is cancelled when the screen leaves composition.
    val game = remember { TexasHoldemGame(scope) }
    // rev is read once here and passed down to the table, seats and actions, which ties their
    // redraw to the game's revision.
    val rev = game.rev
    var setupVisible by remember { mutableStateOf(false) }
    var statsVisible by remember { mutableStateOf(false) }
    // Because it is keyed on Unit, the effect is set up once, and game.leave() runs when the
    // screen leaves composition.
    DisposableEffect(Unit) { onDispose { game.leave() } }
    // Lifetime metrics are read under the "texas-holdem" key, the same key that metric() below
    // uses.
    val summary = GamesAccount.metrics("texas-holdem")
    // A missing metric reads as 0.0.
    val lifetimeNet = summary["moneyNet"] ?: 0.0

    SteveBackdrop {
        Column(modifier = Modifier.fillMaxSize()) {
            GameHeader(
                "Texas Hold’em",
                if (game.started) "${game.config.mode.title} · ${game.blindLabel}"
                else "Your seat is ready",
                "♠", onExit
            ) {
                IconButton({ statsVisible = true }) {
                    Icon(Icons.Default.BarChart, "Statistics")
                }
                IconButton({ setupVisible = true }) {
                    Icon(Icons.Default.Settings, "Table setup")
                }
            }
            // The intro shows while game.started is false. Both Set Up Your Table and the settings
            // icon open the same setup dialog.
            if (!game.started) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp)
                        .navigationBarsPadding(),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Txt("♠\uFE0E", 90.sp, hGold)
                    Txt("Take a Seat", 38.sp, Color.White, weight = FontWeight.ExtraBold)
                    Txt(
                        "Cash games and Sit & Go tournaments.\nOne to five computer opponents.",
                        20.sp, hMint, align = TextAlign.Center
                    )
                    Row(
                        Modifier.padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        StatTile(
                            "Hands", metric("handsPlayed"),
                            Modifier.weight(1f), hMint, true
                        )
                        StatTile(
                            "Wins", metric("handsWon"),
                            Modifier.weight(1f), compact = true
                        )
                        StatTile(
                            "Lifetime net", GameMoney.format((lifetimeNet * 100).toInt(), true),
                            Modifier.weight(1f),
                            if (lifetimeNet < 0) SteveColors.coral else hGold,
                            true
                        )
                    }
                    AccountStatus()
                    ArcadeButton(
                        "Set Up Your Table",
                        Modifier.fillMaxWidth(), primary = true, height = 64.dp
                    ) {
                        setupVisible = true
                    }
                }
            } else {
                // BoxWithConstraints measures the space left under the header, and its maxWidth
                // and maxHeight drive the card and seat sizes in the table.
                BoxWithConstraints(
                    Modifier
                        .weight(1f)
                        .navigationBarsPadding()
                ) {
                    TexasHoldemTable(game, rev, lifetimeNet, maxWidth, maxHeight)
                }
            }
        }
    }
    // The stats dialog closes itself through the callback that clears the flag.
    if (statsVisible) StatsDialog { statsVisible = false }
    if (setupVisible) {
        // Cancel only hides the dialog, so any edits in the draft are dropped. Apply first hands
        // the edited config to game.applyConfig and then hides the dialog.
        HoldemSetup(
            game.config, {
                setupVisible = false
            }, {
                game.applyConfig(it)
                setupVisible = false
            }
        )
    }
}

@Composable
private fun DealerChip() {
    // The dealer button is a gold 24 dp circle marked D, centred by wrapContentSize.
    Txt("D", 14.sp, Color.Black, FontWeight.Black, Modifier.size(24.dp).background(hGold, CircleShape).wrapContentSize())
}

// Seats and actions read the game's plain fields, so they are never skipped: they redraw with the table
// whenever rev changes.
@NonSkippableComposable
@Composable
private fun OpponentSeat(game: TexasHoldemGame, rev: Int, p: HPlayer, maxW: Dp, maxH: Dp, modifier: Modifier, fmt: (Int) -> String) {
    // The seat is tinted and outlined in gold while game.acting equals this player's id.
    val acting = game.acting == p.id
    // Card width fits both the seat's width and height, kept between 28 and 78 dp.
    val cardW = ((maxH - 16.dp) / 2f).coerceAtMost((maxW - 66.dp) * 0.69f).coerceIn(28.dp, 78.dp)
    Column(modifier.background(if (acting) hGold.copy(.12f) else Color.Black.copy(.15f), RoundedCornerShape(16.dp)).border(BorderStroke(if (acting) 2.dp else 1.dp, if (acting) hGold else Color.White.copy(.12f)), RoundedCornerShape(16.dp)).padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) { Txt(p.name, 17.sp, if (acting) hGold else Color.White, FontWeight.Bold); if (game.dealer == p.id) DealerChip() }
        // Hole cards are face up only at showdown or once the hand is finished, and only for
        // players who have not folded. Every other case draws the back.
        Row(Modifier.weight(1f), Arrangement.spacedBy(4.dp), Alignment.CenterVertically) { p.cards.forEach { c -> if ((game.street == HoldemStreet.SHOWDOWN || game.street == HoldemStreet.FINISHED) && !p.folded) PokerCardFace(c, Modifier.width(cardW)) else HoldemBack(Modifier.width(cardW)) } }
        // The status text takes the first case that applies: Out, Folded, ALL IN, then the stack.
        // A player who is both out and folded shows Out.
        Txt(if (p.out) "Out" else if (p.folded) "Folded" else if (p.allIn) "ALL IN" else fmt(p.stack), 20.sp, if (p.folded) Color.White.copy(.6f) else hMint, FontWeight.ExtraBold, maxLines = 1)
        // The bet line appears only while the player has chips in front, that is, while bet is
        // above zero.
        if (p.bet > 0) Txt("Bet ${fmt(p.bet)}", 16.sp, hGold, FontWeight.SemiBold, maxLines = 1)
    }
}

// Draws the hero's seat at the table: the player's name, stack, bet and cards.
@NonSkippableComposable
@Composable
private fun HeroSeat(
    game: TexasHoldemGame,
    rev: Int,
    player: HPlayer,
    height: Dp,
    modifier: Modifier,
    money: (Int) -> String
) {
    // Card width is 69% of the seat height less 10 dp, kept between 42 and 78 dp. A 132 dp seat
    // gives 122 × 0.69 ≈ 84 dp, which is clamped to 78. A 60 dp seat gives ≈ 34.5 dp, which is
    // raised to 42.
    val cardWidth =
        minOf(78.dp, maxOf(42.dp, (height - 10.dp) * 0.69f))
    // A gold outline marks the hero's turn; at other times the border is drawn transparent.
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
            // The caption under the stack depends on the mode: "At the table" for cash games and
            // "Chips" otherwise.
            Txt(
                if (game.config.mode == HoldemMode.CASH) "At the table" else "Chips", 16.sp,
                hMint, FontWeight.Medium
            )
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
            // The hero's own cards are always drawn face up, whatever the street.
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

@NonSkippableComposable
@Composable
private fun HoldemActions(game: TexasHoldemGame, streetBet: Int, money: (Int) -> String) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The bar shows one of three states, checked in order: a finished hand, the hero to act,
        // or waiting on the others.
        if (game.street == HoldemStreet.FINISHED) {
            Txt(game.message, 18.sp, Color.White, FontWeight.SemiBold, Modifier.fillMaxWidth(), TextAlign.Center)
            // When the tournament is over the button offers a new Sit & Go; otherwise it offers
            // the next hand and shows handNetLabel. Both labels call dealHand.
            ArcadeButton(
                if (game.tournamentOver) "New Sit & Go" else "Deal Next Hand   ${game.handNetLabel}",
                Modifier.fillMaxWidth(), primary = true, height = 60.dp
            ) { game.dealHand() }
        } else if (game.heroTurn) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                ArcadeButton("Fold", Modifier.weight(1f), color = SteveColors.coral) { game.fold() }
                // The button reads Check when nothing is owed. Otherwise the call is capped at the
                // hero's stack, so 50 to call with 30 left shows Call 30. A missing hero counts as
                // a zero stack.
                ArcadeButton(
                    if (game.heroAmountToCall == 0) "Check" else "Call ${money(minOf(game.heroAmountToCall, game.hero?.stack ?: 0))}",
                    Modifier.weight(1f), primary = true
                ) { game.checkOrCall() }
                ArcadeButton("All In", Modifier.weight(1f), color = SteveColors.mint) { game.allIn() }
            }
            // The raise controls appear only when the largest allowed raise reaches the smallest
            // one.
            if (game.maxRaiseTo >= game.minRaiseTo) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    val minTo = game.minRaiseTo.toFloat()
                    val maxTo = maxOf(game.minRaiseTo, game.maxRaiseTo).toFloat()
                    // There is one slider stop per big blind. With min 40, max 200 and a big blind
                    // of 20, this gives 160/20 − 1 = 7 steps, so 9 stops at 40, 60 … 200. Equal
                    // ends give −1, which is clamped to 0. maxOf(1, …) prevents dividing by a zero
                    // blind, and 200 is the cap.
                    val steps = (((maxTo - minTo) / maxOf(1, game.bigBlind)).toInt() - 1).coerceIn(0, 200)
                    // The thumb is clamped into minRaiseTo..maxRaiseTo; onValueChange
                    // truncates to whole chips so there are never fractional amounts.
                    val sliderValue = game.raiseTo.toFloat().coerceIn(minTo, maxTo)
                    // When both ends are equal, the range is widened to minTo..minTo+1 so the
                    // Slider still gets a non-empty range.
                    Slider(
                        value = sliderValue,
                        onValueChange = { game.raiseTo = it.toInt() },
                        valueRange = minTo..maxOf(minTo + 1f, maxTo),
                        steps = steps,
                        modifier = Modifier.weight(1f),
                        colors = SliderDefaults.colors(
                            thumbColor = hGold, activeTrackColor = hGold,
                            activeTickColor = Color.Transparent,
                            inactiveTrackColor = Color.White.copy(alpha = 0.25f),
                            inactiveTickColor = Color.Transparent
                        )
                    )
                    // The label follows game.raiseTo, which the slider writes, and tapping the
                    // button calls game.raise().
                    ArcadeButton(
                        "Raise to ${money(game.raiseTo)}",
                        Modifier.widthIn(min = 140.dp), color = SteveColors.mint, primary = true, textSize = 16.sp
                    ) { game.raise() }
                }
            }
        } else {
            // Waiting on other players: show a centered spinner with the status message.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 70.dp)
                    .background(hGold.copy(alpha = 0.1f), RoundedCornerShape(18.dp))
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A small gold spinner sits beside game.message while other seats act.
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = hGold, strokeWidth = 3.dp)
                Txt(game.message, 20.sp, Color.White, FontWeight.SemiBold)
            }
        }
    }
}

// The HoldemSetup dialog edits a draft copy of the table configuration (mode, buy-in, entry,
// opponents, difficulty and speed) and reports it when applied.

@Composable
private fun HoldemSetup(config: HoldemConfig, onCancel: () -> Unit, onApply: (HoldemConfig) -> Unit) {
    // The draft starts as a copy of the current config and lives only while the dialog is in
    // composition. Reopening the dialog builds a new draft from game.config.
    var draft by remember { mutableStateOf(config.copy()) }
    // The name is held apart from the draft and copied into it only when Apply is pressed.
    var playerName by remember { mutableStateOf(config.playerName) }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = {
                draft.playerName = playerName
                onApply(draft)
            }) { Text("Apply and play") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
        title = { Text("Texas Hold'em setup") },
        text = {
            var tick by remember { mutableIntStateOf(0) }
            // The draft is changed in place; reading tick here recomposes the dialog after each change.
            tick
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Names are cut to 20 characters as they are typed.
                OutlinedTextField(
                    playerName,
                    { playerName = it.take(20) },
                    label = { Text("Your name for scores") },
                    singleLine = true
                )
                Text("Format", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each HoldemMode entry gets a chip, and the one matching draft.mode is shown
                    // selected.
                    HoldemMode.entries.forEach { mode ->
                        FilterChip(
                            selected = draft.mode == mode,
                            onClick = { draft.mode = mode; tick++ },
                            label = { modeChipLabel(mode) }
                        )
                    }
                }
                // Cash tables edit the starting cash; the other mode edits the tournament entry
                // instead.
                if (draft.mode == HoldemMode.CASH) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Starting cash: $${draft.cashBuyIn}", Modifier.weight(1f))
                        // Starting cash moves in steps of 20 within 40..5000, so pressing -20 at
                        // 40 leaves it at 40.
                        TextButton(onClick = { draft.cashBuyIn = max(40, draft.cashBuyIn - 20); tick++ }) { Text("-20") }
                        TextButton(onClick = { draft.cashBuyIn = min(5000, draft.cashBuyIn + 20); tick++ }) { Text("+20") }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Entry value: $${draft.tournamentEntry}", Modifier.weight(1f))
                        // The entry value moves by 1 and is kept within 1..1000.
                        TextButton(onClick = { draft.tournamentEntry = max(1, draft.tournamentEntry - 1); tick++ }) { Text("-") }
                        TextButton(onClick = { draft.tournamentEntry = min(1000, draft.tournamentEntry + 1); tick++ }) { Text("+") }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Opponents: ${draft.opponents}", Modifier.weight(1f))
                    // The opponent count is kept within 1..5.
                    TextButton(onClick = { draft.opponents = max(1, draft.opponents - 1); tick++ }) { Text("-") }
                    TextButton(onClick = { draft.opponents = min(5, draft.opponents + 1); tick++ }) { Text("+") }
                }
                Text("Computer", fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each difficulty entry gets a chip; a tap sets draft.difficulty and bumps
                    // tick so the selection redraws.
                    HoldemDifficulty.entries.forEach { difficulty ->
                        FilterChip(
                            selected = draft.difficulty == difficulty,
                            onClick = { draft.difficulty = difficulty; tick++ },
                            label = { difficultyChipLabel(difficulty) }
                        )
                    }
                }
                Text("Speed", fontWeight = FontWeight.Bold)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The speed chips sit in a horizontally scrolling row so that every entry
                    // stays reachable on narrow screens.
                    HoldemSpeed.entries.forEach { speed ->
                        FilterChip(
                            selected = draft.speed == speed,
                            onClick = { draft.speed = speed; tick++ },
                            label = { speedChipLabel(speed) }
                        )
                    }
                }
                // The Sit & Go rules note is shown only while that mode is selected in the draft.
                if (draft.mode == HoldemMode.SIT_AND_GO) {
                    Text(
                        "1,500 starting chips. Blinds begin at 10/20 and rise every ten minutes. First place receives 65% of the prize pool and second receives 35% when three or more players enter.",
                        fontSize = 13.sp
                    )
                }
                Text("Applying settings starts a fresh table. Lifetime statistics remain saved.", fontSize = 13.sp)
            }
        }
    )
}

@Composable
private fun modeChipLabel(x: HoldemMode) { Text(x.title) }

@Composable
private fun difficultyChipLabel(x: HoldemDifficulty) { Text(x.title) }

@Composable
private fun speedChipLabel(x: HoldemSpeed) { Text(x.title) }

private fun metric(key: String): String {
    // A missing metric reads as 0. The value is truncated to an Int and grouped using the default
    // locale, so 12345.0 becomes "12,345" in English locales.
    val n = (GamesAccount.metrics("texas-holdem")[key] ?: 0.0).toInt()
    return "%,d".format(n)
}

/**
 * Cash tables show chip counts as money (scaled by 100 for GameMoney);
 * other modes show the plain chip count.
 */
private fun amount(game: TexasHoldemGame, n: Int): String =
    if (game.config.mode == HoldemMode.CASH) GameMoney.format(n * 100) else "%,d".format(n)

@Composable
private fun HoldemFelt(game: TexasHoldemGame, rev: Int, modifier: Modifier, amount: (Int) -> String) {
    // The radial gradient uses a fixed pixel centre and radius, so the light spot does not move
    // with the felt's size.
    val feltBrush =
        Brush.radialGradient(
            colors = listOf(Color(0.06f, 0.39f, 0.29f), Color(0.02f, 0.13f, 0.14f)),
            center = Offset(500f, 700f),
            radius = 1400f,
        )
    BoxWithConstraints(
        modifier
            .background(feltBrush, RoundedCornerShape(28.dp))
            .border(BorderStroke(2.dp, hGold.copy(alpha = 0.5f)), RoundedCornerShape(28.dp))
            .padding(10.dp),
    ) {
        // Seat rows take a share of the felt height, clamped to a usable range.
        val topSlotH = minOf(180.dp, maxOf(134.dp, maxHeight * 0.3f))
        // Both seat rows scale with the felt height. A 600 dp felt gives a top row of 180 and a
        // bottom row of 168. A 400 dp felt raises them to their minimums of 134 and 132.
        val bottomSlotH = minOf(180.dp, maxOf(132.dp, maxHeight * 0.28f))
        val availableTopW = maxWidth - 28.dp
        // The count is at least 1, so the width division below never divides by zero when only the
        // hero is seated.
        val opponentCount = max(1, game.players.size - 1)
        val seatGap = 8.dp
        // For example, a 400 dp felt with three opponents gives (372 − 16) / 3 ≈ 118.7 dp, which
        // is raised to 122. The row then overflows and scrolls horizontally.
        val minSeatW = 122.dp
        // Opponents share the row width evenly, but never get narrower than the minimum seat.
        val seatW = maxOf(
            minSeatW,
            (availableTopW - seatGap * (opponentCount - 1)) / opponentCount,
        )

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                modifier = Modifier
                    .height(topSlotH)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(seatGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Index 0 is the hero, who is drawn in the bottom row; the remaining players are
                // opponents in list order.
                game.players.drop(1).forEach { p ->
                    OpponentSeat(game, rev, p, topSlotH, seatW, Modifier.width(seatW).height(topSlotH), amount)
                }
            }

            // The pot label is centred in whatever height is left between the two seat rows.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                Text(
                    "POT ${amount(game.pot)}",
                    color = hGold,
                    fontSize = 17.sp,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(50))
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                )
            }

            // The hero seat is drawn only when game.hero is not null.
            game.hero?.let { hero ->
                HeroSeat(game, rev, hero, bottomSlotH, Modifier.height(bottomSlotH).fillMaxWidth(), amount)
            }
        }
    }
}

// The table under the header: the felt with the seats and pot, the board, the street with the
// lifetime net, and the hero's actions.
@Composable
fun TexasHoldemTable(game: TexasHoldemGame, rev: Int, lifetimeNet: Double, maxWidth: Dp, maxHeight: Dp) {
    // One formatter is shared by the felt, seats and actions, so they all follow the cash-or-chips
    // rule in amount().
    val money: (Int) -> String = { amount(game, it) }
    // Five board cards fit the width, and a card is never taller than a sixth of the height.
    val boardW = minOf((maxWidth - 44.dp) / 5, maxHeight / 6 * 0.69f).coerceIn(30.dp, 84.dp)
    Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HoldemFelt(game, rev, Modifier.weight(1f).fillMaxWidth(), money)
        // For example, at 400 × 700 dp the width gives (400 − 44)/5 = 71.2 dp and the height gives
        // 700/6 × 0.69 ≈ 80.5 dp. The smaller value, 71.2 dp, lies within 30..84 and is used.
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally), Alignment.CenterVertically) {
            // Cards not yet dealt keep their place as faint outlines.
            game.community.forEach { PokerCardFace(it, Modifier.width(boardW)) }
            // Once five cards are dealt, the count reaches zero and no placeholders are drawn; a
            // negative count would also draw none.
            repeat(5 - game.community.size) {
                Box(Modifier.width(boardW).aspectRatio(0.69f).border(BorderStroke(1.dp, hGold.copy(alpha = 0.3f)), RoundedCornerShape(7.dp)))
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Txt(game.street.title, 16.sp, hMint, FontWeight.SemiBold, Modifier.weight(1f))
            // The lifetime figure uses the same ×100 scaling and coral-when-negative rule as the
            // intro tile.
            Txt("Lifetime ${GameMoney.format((lifetimeNet * 100).toInt(), true)}", 16.sp,
                if (lifetimeNet < 0) SteveColors.coral else hGold, FontWeight.SemiBold)
        }
        // Button labels and amounts are read from the game itself, and every value is formatted
        // through money.
        HoldemActions(game, game.currentBet, money)
    }
}

// Helpers that read and write the Holdem setup state: a configuration value and a text value held in mutable state.

private fun readHoldemConfig(state: MutableState<HoldemConfig>): HoldemConfig = state.value

/**
 * Assigning state.value notifies composables that read it. Under mutableStateOf's default policy,
 * writing an equal value triggers no recomposition.
 */
private fun writeHoldemConfig(
    state: MutableState<HoldemConfig>,
    config: HoldemConfig,
) {
    state.value = config
}

private fun readSetupText(state: MutableState<String>): String = state.value

private fun writeSetupText(
    state: MutableState<String>,
    value: String,
) {
    // Same rule as the config writer: readers of this text state recompose only when the new
    // string differs.
    state.value = value
}
