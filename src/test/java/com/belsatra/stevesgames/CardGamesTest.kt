/*
 * Tests Texas Hold'em and Video Slots at three levels: the game classes driven directly, the two
 * Compose screens opened through MainActivity, and the hand evaluators. Each test first
 * initialises SteveStore with the application context and starts GamesAccount. It then checks the
 * game's own fields and the metrics recorded under "texas-holdem" or "5carddraw". Hold'em gets an
 * unconfined coroutine scope and instant speed, and computer turns are advanced by stepping
 * Robolectric's main looper. Several tests write a saved state with SteveStore first, because a
 * newly built game picks up what was saved under its key.
 */
package com.belsatra.stevesgames

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belsatra.stevesgames.core.*
import com.belsatra.stevesgames.games.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Hold'em and Video Slots through their game classes, the two screens, and the card rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class CardGamesTest {
    /**
     * An empty rule: the screen tests launch MainActivity themselves with an open extra.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Runs before every test, so the store is ready before any game reads or writes a save.
     */
    @Before fun fresh() { SteveStore.init(ApplicationProvider.getApplicationContext()); GamesAccount.start() }

    /**
     * Parses tokens such as "10h": the last character picks the suit whose name starts with that
     * letter, and the rest must equal a rank label. An unknown token makes first throw
     * NoSuchElementException.
     */
    private fun cards(s: String) = s.split(" ").map { c ->
        PlayingCard(CardSuit.entries.first { it.name[0].lowercaseChar() == c.last() }, CardRank.entries.first { it.label == c.dropLast(1) })
    }
    private fun hand(s: String) = PokerEvaluator.evaluate(cards(s))
    private fun json(list: List<PlayingCard>) = JSONArray(list.map { it.toJson() })
    /**
     * The unconfined scope starts coroutines the game launches on the calling test thread.
     */
    private fun holdem() = TexasHoldemGame(CoroutineScope(Dispatchers.Unconfined))
    /**
     * CASUAL difficulty and INSTANT speed keep computer play short, and one opponent makes the
     * table heads-up by default.
     */
    private fun table(mode: HoldemMode = HoldemMode.CASH, opponents: Int = 1) = holdem().apply {
        applyConfig(HoldemConfig(mode, opponents = opponents, difficulty = HoldemDifficulty.CASUAL, speed = HoldemSpeed.INSTANT))
    }
    /** Lets the computer players act until the hero is asked or the hand ends. */
    private fun TexasHoldemGame.waitForHero() {
        // At most 100 looper steps of one simulated second each. It returns as soon as the hero
        // must act or the hand is finished, and otherwise just stops after the last step.
        repeat(100) { if (heroTurn || street == HoldemStreet.FINISHED) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    }
    private fun metric(game: String, key: String) = GamesAccount.metrics(game)[key]

    @Test fun holdemSetupClampsTheConfigAndDealsTheFirstHand() {
        val g = holdem().apply { applyConfig(HoldemConfig(opponents = 9, cashBuyIn = 130)) }
        // Nine opponents are clamped to five and a buy-in of 130 to 120.
        assertEquals(5, g.config.opponents); assertEquals(120, g.config.cashBuyIn)
        assertEquals(listOf("Alex", "Mara", "Dex", "Quinn", "Riley", "Jules"), g.players.map { it.name })
        assertTrue(g.players.all { it.cards.size == 2 } && g.community.isEmpty())
        // Hero holds the button; the next two seats post 1 and 2; seat 3 acts first.
        assertEquals(listOf(0, 1, 2, 0), listOf(g.dealer, g.players[1].bet, g.players[2].bet, g.players[3].bet))
        assertEquals(3, g.acting); assertEquals(HoldemStreet.PREFLOP, g.street); assertEquals("$1 / $2", g.blindLabel)
        // Six seats at 120 each: 720 chips are in stacks and pot together, with the posted blinds
        // counted in the pot.
        assertEquals(720, g.players.sumOf { it.stack } + g.pot)
    }

    @Test fun holdemFoldLosesTheBlindThenNextHandMovesTheButtonAndStatsAreRecorded() {
        val g = table()
        assertTrue(g.heroTurn) // heads-up the button posts the small blind and acts first
        g.fold()
        assertEquals("Mara wins 3 uncontested.", g.message)
        // Stacks total 400, and folding the small blind moves 1 chip: 200 − 1 = 199 for the hero
        // and 201 for the other seat, with a hand net of −$1.
        assertEquals(listOf(199, 201), g.players.map { it.stack }); assertEquals("−$1", g.handNetLabel)
        assertEquals(1, g.stats.losses)
        // The fold is recorded as one hand played, one hand lost, a net of −1 and a preflop fold.
        assertEquals(listOf(1.0, 1.0, -1.0, 1.0), listOf("handsPlayed", "handsLost", "moneyNet", "preflopFolds").map { metric("texas-holdem", it) })
        g.dealHand()
        // After the next deal the button moves to seat 1, so the hero posts the big blind of 2 and
        // seat 1 acts first.
        assertEquals(2, g.handNumber); assertEquals(1, g.dealer); assertEquals(2, g.hero!!.bet); assertEquals(1, g.acting)
    }

    @Test fun holdemBettingRunsThroughRaiseCallAndAllInToTheEnd() {
        val g = table()
        // The raise takes the bet to 6. The loop then calls on the hero's first turn and goes
        // all-in on every later one, with 20 rounds as a bound.
        g.raise()
        assertEquals("Alex raises to 6.", g.message)
        var actions = 0
        while (g.street != HoldemStreet.FINISHED && actions++ < 20) {
            g.waitForHero()
            if (g.heroTurn) if (actions == 1) g.checkOrCall() else g.allIn()
        }
        assertEquals(HoldemStreet.FINISHED, g.street)
        // Either everyone else folded, or the hand reached a showdown, whose message names the
        // winning hand after " with ".
        assertTrue(g.message, g.message.endsWith("uncontested.") || " with " in g.message)
        // Chips are conserved: all 400 are back in stacks once the pot is paid.
        assertEquals(400, g.players.sumOf { it.stack }); assertEquals(1, g.stats.hands)
        assertEquals(1.0, metric("texas-holdem", "handsPlayed"))
    }

    @Test fun holdemSitAndGoPlaysToTheEndAndPaysThePrize() {
        val g = table(HoldemMode.SIT_AND_GO)
        // Each Sit & Go seat starts at 1500 chips, with the blind already posted counted in, and
        // blinds of 10 / 20 at level 1.
        assertEquals(1500, g.hero!!.stack + g.hero!!.bet); assertEquals("10 / 20 · Level 1", g.blindLabel)
        repeat(2000) {
            if (g.tournamentOver) return@repeat
            // Up to 2000 steps: deal after each finished hand, go all-in whenever the hero acts,
            // and otherwise let the computer act. Once the tournament is over, every remaining
            // step does nothing.
            if (g.street == HoldemStreet.FINISHED) g.dealHand() else if (g.heroTurn) g.allIn() else g.waitForHero()
        }
        assertTrue(g.tournamentOver)
        val won = g.hero!!.stack > 0
        // Heads-up the winner takes the whole pool of 2 × 20.
        assertEquals(if (won) "You win the Sit & Go! Prize $40 · Profit $20" else "You finish 2nd · Prize $0 · Net $-20", g.message)
        // Net is the prize minus the 20 entry: 40 − 20 = +20 for a win, and 0 − 20 = −20 for
        // second place.
        assertEquals(if (won) 20.0 else -20.0, g.stats.net, 0.0)
        assertEquals(listOf(1.0, 1.0), listOf("tournamentsStarted", "tournamentsCompleted").map { metric("texas-holdem", it) })
        g.dealHand()
        // Dealing after the end starts a new tournament: the count goes to 2 and the hero is back
        // at 1500.
        assertFalse(g.tournamentOver); assertEquals(2, g.stats.tournaments); assertEquals(1500, g.hero!!.stack + g.hero!!.bet)
        // For arguments 10 and 4 the expected pair is 26 and 14, which add up to 40.
        assertEquals(26.0 to 14.0, TexasHoldemGame.tournamentPayouts(10, 4))
    }

    @Test fun holdemTableResumesAfterLeaving() {
        val g = table()
        // Leaving saves the table mid-hand, just after the hero's raise.
        g.raise(); g.leave()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, g.acting) // leaving cancelled the computer's pending turn
        val again = holdem()
        assertEquals(g.players.map { it.cards to it.stack }, again.players.map { it.cards to it.stack })
        // A second game object built from the save must restore the same cards, stacks, pot, hand
        // number, current bet and message.
        assertEquals(listOf(g.pot, g.handNumber, g.currentBet), listOf(again.pot, again.handNumber, again.currentBet))
        assertEquals(g.message, again.message); assertTrue(again.started)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotEquals(1, again.acting) // the resumed table plays the pending turn
    }

    @Test fun holdemShowdownBuildsSidePotsSplitsOddChipsAndReturnsUncalledChips() {
        // Seat 0 is human with 100 behind and no bet given, seat 1 is all-in for 51, and seat 2
        // has bet 120 with 30 left.
        val players = listOf(
            HPlayer(0, "Alex", 100, cards("Ah Jc"), human = true),
            HPlayer(1, "Mara", 0, cards("Ad Jd"), allIn = true, bet = 51, contributed = 51),
            HPlayer(2, "Dex", 30, cards("Ac 9h"), bet = 120, contributed = 120))
        // The whole table is written as a save before the game is built, so it opens on the river.
        // The board is Ks Qd 7c 4h 2s and seat 0 is the only seat left to act, facing 120.
        SteveStore.saveJson(JSONObject().put("config", HoldemConfig(opponents = 2).toJson()).put("players", JSONArray(players.map { it.toJson() }))
            .put("deck", json(emptyList())).put("community", json(cards("Ks Qd 7c 4h 2s"))).put("dealer", 2).put("acting", 0)
            .put("street", "RIVER").put("currentBet", 120).put("minimumRaise", 2).put("needsAction", JSONArray(listOf(0)))
            .put("started", true).put("handNumber", 4).put("message", "").put("tournamentStarted", JSONObject.NULL)
            .put("stats", JSONObject().put("hands", 0).put("wins", 0).put("losses", 0).put("net", 0.0).put("biggestPot", 0).put("tournaments", 0).put("tournamentWins", 0))
            .put("heroHandStart", 100), TexasHoldemGame.SAVE)
        val g = holdem()
        g.checkOrCall()
        // Main pot 3 × 51 ties Alex and Mara on kickers (odd chip to the first seat); the side pot
        // 2 × 49 beats Dex's nine; Dex's unmatched 20 comes back.
        assertEquals("Alex & Mara win 153 with High Card · Alex wins 98 with High Card · Dex gets 20 in uncalled chips back", g.message)
        // Calling 120 with 100 puts seat 0 all-in. Seat 0 takes 77 of the 153 and the 98 side pot,
        // for 175. Seat 1 gets 76. Seat 2 has 30 + 20 = 50.
        assertEquals(listOf(175, 76, 50), g.players.map { it.stack })
        // A split pot is recorded as a tied hand.
        assertEquals(1.0, metric("texas-holdem", "handsTied"))
    }

    @Test fun handsRankCompareByKickersAndSplit() {
        // Eleven hands in rising order. The two straights share category 4 and the two straight
        // flushes share category 8, so the order within a category comes from comparing kickers.
        val ladder = listOf("2c 5d 8h Jc Ks", "2c 2d 8h Jc Ks", "2c 2d 8h 8c Ks", "2c 2d 2h 8c Ks", "Ac 2d 3h 4c 5s",
            "2c 3d 4h 5c 6s", "2h 5h 8h Jh Kh", "2c 2d 2h 8c 8s", "2c 2d 2h 2s Ks", "Ah 2h 3h 4h 5h", "9h 10h Jh Qh Kh").map(::hand)
        assertEquals((0..8).toList(), ladder.map { it.category }.distinct())
        assertTrue(ladder.zipWithNext().all { (a, b) -> a < b }) // the wheel is the lowest straight
        // The wheel's ace counts low, so its only kicker is 5.
        assertEquals(listOf(5), hand("Ac 2d 3h 4c 5s").kickers)
        // Equal kings: the ace kicker beats the queen.
        assertTrue(hand("Kc Kd Ah 7c 3s") > hand("Kh Ks Qh Jc 9s"))
        // Same two pair, so the fifth card decides: ace over queen.
        assertTrue(hand("Kc Kd 4h 4c As") > hand("Kh Ks 4d 4s Qs"))
        assertEquals("Straight Flush", hand("Ah Kh Qh Jh 10h 2c 3d").name) // best five of seven
        // Both players' best five are the board's ace-high straight, so the hands compare equal.
        assertEquals(0, hand("2c 3d Ac Kd Qh Jc 10s").compareTo(hand("2h 4s Ac Kd Qh Jc 10s"))) // the board plays
        // Four cards are rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { hand("2c 3d 4h 5s") }
    }

    @Test fun paytablesScoreJacksAndDeucesWild() {
        // Each row pairs a hand with its expected payout. The assert message joins the hand and
        // the result name, so a mismatch shows the row.
        fun pays(variant: VideoPokerVariant, vararg rows: Pair<String, Int>) =
            rows.forEach { (h, p) -> val r = VideoSlotsEvaluator.score(cards(h), variant); assertEquals(h + " " + r.name, p, r.payout) }
        // Jacks or Better: a pair pays only from jacks up, so tens pay 0. The wheel counts as a
        // straight and pays 4.
        pays(VideoPokerVariant.JACKS, "10s Js Qs Ks As" to 800, "9s 10s Js Qs Ks" to 50, "Ac Ad Ah As 2c" to 25,
            "3c 3d 3h 9s 9c" to 9, "2h 5h 8h Jh Kh" to 6, "Ac 2d 3h 4c 5s" to 4, "7c 7d 7h 2s 9c" to 3,
            "5c 5d 9h 9c Ks" to 2, "Jc Jd 4h 7c 9s" to 1, "10c 10d 4h 7c 9s" to 0)
        // Deuces Wild: a deuce counts as any card. A deuce with JQKA of hearts is a wild royal for
        // 25, against 800 for the natural royal. A deuce with a pair of nines makes three of a
        // kind for 1, while a plain pair of kings pays 0.
        pays(VideoPokerVariant.DEUCES, "10h Jh Qh Kh Ah" to 800, "2c 2d 2h 2s 9c" to 200, "2h Jh Qh Kh Ah" to 25,
            "2c 2d 9h 9c 9s" to 15, "2c 5h 6h 7h 8h" to 9, "2c 2d 9h 9c 4s" to 5, "2c 5d 5h 9c 9s" to 3,
            "2h 4h 8h Jh Kh" to 2, "2c 4d 5h 6c 7s" to 2, "2c 9d 9h 4c 7s" to 1, "Kc Kd 4h 7c 9s" to 0)
        assertEquals("Wild Royal Flush", VideoSlotsEvaluator.score(cards("2h Jh Qh Kh Ah"), VideoPokerVariant.DEUCES).name)
        // VideoPokerEvaluator is checked as well: a pair of queens pays 1 under JACKS.
        assertEquals(1, VideoPokerEvaluator.score(cards("Qc Qd 4h 7c 9s"), VideoPokerVariant.JACKS).payout)
    }

    @Test fun videoSlotsDealHoldDrawScoresEveryHandAndKeepsTotals() {
        val g = VideoSlotsGame()
        g.chooseVariant(VideoPokerVariant.DEUCES); g.chooseHandCount(12); g.setBet(500); g.setBet(7)
        // Twelve hands are clamped to ten, and a bet of 7 leaves the earlier 500 in place. The
        // total bet is 10 × 500 = 5000 cents.
        assertEquals(listOf(10, 500, 5000), listOf(g.handCount, g.betCents, g.totalBetCents))
        g.deal()
        // The deal takes the whole 5000 at once, before any hand is drawn.
        assertEquals(FivePhase.HOLDING, g.phase); assertEquals(5000, g.totals.wagered)
        g.chooseVariant(VideoPokerVariant.JACKS); g.setBet(100) // locked while holding
        assertEquals(VideoPokerVariant.DEUCES, g.variant); assertEquals(500, g.betCents)
        g.toggleHold(0); g.toggleHold(3)
        // A new object loads the saved holding state, with the same master hand and holds, so a
        // deal in progress survives recreation.
        VideoSlotsGame().let { assertEquals(g.master to g.holds, it.master to it.holds); assertEquals(FivePhase.HOLDING, it.phase) }
        g.draw()
        assertEquals(10, g.hands.size)
        for (h in g.hands) {
            // Every drawn hand keeps the master hand's held cards at positions 0 and 3.
            assertEquals(listOf(g.master[0], g.master[3]), listOf(h.cards[0], h.cards[3]))
            val r = VideoSlotsEvaluator.score(h.cards, VideoPokerVariant.DEUCES)
            assertEquals(r.name to r.payout, h.result to h.payout)
        }
        // Payouts count per-hand bets, so the round's winnings are their sum times 500 cents.
        val won = g.hands.sumOf { it.payout!! } * 500
        assertEquals(listOf(5000, won, 1), listOf(g.totals.wagered, g.totals.won, g.totals.rounds))
        assertEquals("Round result: ${GameMoney.format(won - 5000, true)}", g.message)
        // Metrics are in dollars: 5000 cents wagered is recorded as 50.0.
        assertEquals(listOf(10.0, 50.0, won / 100.0), listOf("handsPlayed", "totalWagered", "totalWon").map { metric("5carddraw", it) })
        g.resetTotals()
        // resetTotals clears the local totals and also removes the account's totalWagered metric.
        assertEquals(0, g.totals.wagered); assertNull(metric("5carddraw", "totalWagered"))
    }

    @Test fun videoSlotsResetIsLocalOnly() {
        // With a store scope set, resetTotals leaves the round's wagered total of 100 in place.
        SteveStore.scope = "acct-1"
        val g = VideoSlotsGame().apply { deal(); draw(); resetTotals() }
        assertEquals(100, g.totals.wagered)
    }

    private fun open(id: String) = ActivityScenario.launch<MainActivity>(
        Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open", id))

    @Test fun holdemScreenSeatsThePlayerAndPlaysAHand() {
        open("texasHoldem")
        rule.onNodeWithText("Set Up Your Table").performClick()
        // Two taps on "-" bring the setup to one opponent.
        rule.onNodeWithText("-").performClick(); rule.onNodeWithText("-").performClick()
        rule.onNodeWithText("Opponents: 1").assertExists()
        rule.onNodeWithText("Apply and play").performClick()
        // The heads-up hand opens with a pot of 1 + 2 = 3.
        rule.onNodeWithText("POT $3").assertExists()
        rule.onNodeWithText("Fold").performClick()
        rule.onNodeWithText("Mara wins 3 uncontested.").assertExists()
        // The deal button shows the last hand's net. In the next hand the hero posts the big blind
        // from 199, leaving $197.
        rule.onNodeWithText("Deal Next Hand   −$1").performClick()
        rule.onNodeWithText("$197").assertExists() // the hero's seat now shows the big blind posted
    }

    @Test fun videoSlotsScreenDealsHoldsDrawsAndResets() {
        open("fiveCardDraw")
        rule.onNodeWithText("Deuces Wild").performClick()
        rule.onNodeWithText("$5").performClick()
        // Picking $5 updates the deal button's label, which the click then matches.
        rule.onNodeWithText("Deal $5").performClick()
        rule.onAllNodesWithText("Hold")[0].performClick()
        rule.onNodeWithText("HELD").assertExists()
        rule.onNodeWithText("Draw").performClick()
        rule.onNodeWithText("Round result:", substring = true).assertExists()
        rule.onNodeWithText("Reset Totals").performClick()
        rule.onNodeWithText("Reset").performClick()
        assertTrue(rule.onAllNodesWithText("$0").fetchSemanticsNodes().size >= 3) // wagered, won and net
        // A freshly built game reads the reset totals back from the store.
        assertEquals(0, VideoSlotsGame().totals.wagered)
    }
}
