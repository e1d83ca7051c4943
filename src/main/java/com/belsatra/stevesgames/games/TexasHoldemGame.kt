/*
 * Runs a Texas Hold'em table where seat 0 is the human player and one to five computer seats play
 * either a cash game or a Sit & Go. dealHand posts blinds and deals hole cards, and each action
 * then goes through perform, which moves chips with commit and tracks in needsAction who still
 * owes a decision. perform either passes the turn on or calls nextStreet, and a hand ends in
 * showdown or awardUncontested, both of which go through finishHand for stats and, in Sit & Go,
 * settleTournamentIfNeeded. Computer turns are posted with a delay on the main looper and decided
 * inside a coroutine. save writes the whole state as JSON after each step and bumps rev, and init
 * restores from that same JSON.
 */
package com.belsatra.stevesgames.games

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.belsatra.stevesgames.core.CardDeck
import com.belsatra.stevesgames.core.GameFeedback
import com.belsatra.stevesgames.core.GameMoney
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.PlayingCard
import com.belsatra.stevesgames.core.PokerEvaluator
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.ui.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/** Texas Hold'em engine with cash-table and Sit & Go play. */
class TexasHoldemGame(private val scope: CoroutineScope) {
    /**
     * Only rev and raiseTo are Compose state; the other public vars are plain fields, so the UI
     * sees their new values when bump changes rev.
     */
    var rev by mutableIntStateOf(0); private set
    private fun bump() { rev++ }

    /**
     * RaiseTo.amount is the player's total bet for the street, not the size of the increment;
     * perform commits only the difference from the current bet.
     */
    private sealed class Act {
        object Fold : Act()
        object Call : Act()
        class RaiseTo(val amount: Int) : Act()
    }

    var config = HoldemConfig(); private set
    var players = arrayListOf<HPlayer>(); private set
    var community = arrayListOf<PlayingCard>(); private set
    /**
     * A value of -1 means no hand has been dealt, so nextActive(-1) starts its search at seat 0.
     */
    var dealer = -1; private set
    /**
     * This is null between hands and at showdown, which blocks every human and computer action.
     */
    var acting: Int? = null; private set
    var street = HoldemStreet.FINISHED; private set
    /**
     * currentBet is the highest bet on the current street; minimumRaise is the last raise
     * increment, and both reset in nextStreet.
     */
    var currentBet = 0; private set
    var minimumRaise = 2; private set
    var message = "Choose your table and take a seat."; private set
    var stats = HoldemStats(); private set
    /**
     * This is the hero's chosen raise total, which the UI can edit; syncRaiseBounds resets it into
     * the legal range after each state change.
     */
    var raiseTo by mutableIntStateOf(4)
    var started = false; private set
    var handNumber = 0; private set
    /**
     * This holds the start time in epoch milliseconds, which drives the Sit & Go blind level in
     * blinds and the session duration metric.
     */
    private var tournamentStarted: Long? = null
    var tournamentOver = false; private set

    private var deck = arrayListOf<PlayingCard>()
    /**
     * Holds the seat indices that must still act in this betting round; the round ends when it
     * empties or nextNeedingAction finds no one.
     */
    private var needsAction = hashSetOf<Int>()
    /**
     * CPU turns are posted here with a delay, and cancelCpu clears every pending callback on this
     * handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var cpuJob: Job? = null
    private val feedback = GameFeedback()
    /**
     * This owner key selects the storage slot for save and load and tags account records; the
     * value "local" also triggers seeding in init.
     */
    val playScope = SteveStore.scope
    /**
     * Per-hand hero tracking: the stack at the deal, and the street of a fold, a preflop raise and
     * voluntary preflop money, all reset in dealHand and read by finishHand.
     */
    private var heroHandStart = 0
    private var heroFoldStreet: HoldemStreet? = null
    private var heroRaisedPreflop = false
    private var heroVoluntaryPreflop = false
    private val names = listOf("Mara", "Dex", "Quinn", "Riley", "Jules")

    init {
        // A malformed config is ignored, so the default HoldemConfig stays in place.
        SteveStore.loadJson(CONFIG, playScope)?.let { payload -> runCatching { config = HoldemConfig.from(payload) } }
        // Any missing or malformed key throws inside runCatching, and the restore stops at that
        // point without an error.
        SteveStore.loadJson(SAVE, playScope)?.let { payload ->
            runCatching {
                val list = ArrayList<HPlayer>(); val playerArray = payload.getJSONArray("players")
                for (index in 0 until playerArray.length()) list += HPlayer.from(playerArray.getJSONObject(index))
                // A save with fewer than two players is skipped as a whole, so startup keeps the
                // empty default table.
                if (list.size < 2) return@runCatching
                config = HoldemConfig.from(payload.getJSONObject("config"))
                players = list
                deck = payload.getJSONArray("deck").let { array -> ArrayList((0 until array.length()).map { PlayingCard.from(array.getJSONObject(it)) }) }
                community = payload.getJSONArray("community").let { array -> ArrayList((0 until array.length()).map { PlayingCard.from(array.getJSONObject(it)) }) }
                dealer = payload.getInt("dealer")
                acting = if (payload.isNull("acting")) null else payload.getInt("acting")
                street = HoldemStreet.valueOf(payload.getString("street"))
                currentBet = payload.getInt("currentBet"); minimumRaise = payload.getInt("minimumRaise")
                needsAction = HashSet(payload.getJSONArray("needsAction").let { array -> (0 until array.length()).map { array.getInt(it) } })
                started = payload.getBoolean("started"); handNumber = payload.getInt("handNumber")
                message = payload.getString("message")
                tournamentStarted = if (payload.isNull("tournamentStarted")) null else payload.getLong("tournamentStarted")
                payload.getJSONObject("stats").let { s ->
                    stats = HoldemStats(s.getInt("hands"), s.getInt("wins"), s.getInt("losses"),
                        s.getDouble("net"), s.getInt("biggestPot"), s.getInt("tournaments"), s.getInt("tournamentWins"))
                }
                tournamentOver = payload.optBoolean("tournamentOver")
                // When this key is absent, the start is set to the current stack, so handNet reads
                // zero.
                heroHandStart = payload.optInt("heroHandStart", players.first().stack)
                // A key that is absent and a key holding JSON null both restore as no fold.
                heroFoldStreet = if (payload.isNull("heroFoldStreet") || !payload.has("heroFoldStreet")) null else HoldemStreet.valueOf(payload.getString("heroFoldStreet"))
                heroRaisedPreflop = payload.optBoolean("heroRaisedPreflop")
                heroVoluntaryPreflop = payload.optBoolean("heroVoluntaryPreflop")
                // Only the local scope pushes the saved totals into the account, so both agree
                // after a restore.
                if (playScope == "local") GamesAccount.seedLocal("texas-holdem", mapOf(
                    "handsPlayed" to stats.hands.toDouble(), "handsWon" to stats.wins.toDouble(),
                    "handsLost" to stats.losses.toDouble(), "moneyNet" to stats.net,
                    "tournamentsStarted" to stats.tournaments.toDouble(), "tournamentsWon" to stats.tournamentWins.toDouble()))
                syncRaiseBounds()
                // Handler callbacks are not part of the save, so a computer seat that was due to
                // act mid-hand needs a new timer here.
                if (acting?.let { index -> !players[index].human } == true && street != HoldemStreet.FINISHED) scheduleCPU()
            }
        }
    }

    fun applyConfig(newConfig: HoldemConfig) {
        // Inputs are clamped before use: opponents must be 1 to 5, which fits the five names, and
        // the buy-in is rounded down to a multiple of 20 within 40..5000. For example, 130 becomes
        // 120 and 30 becomes 20 and then 40. startTable then drops any hand in progress.
        config = newConfig.copy().apply { opponents = newConfig.opponents.coerceIn(1, 5); cashBuyIn = (newConfig.cashBuyIn / 20 * 20).coerceIn(40, 5000); tournamentEntry = newConfig.tournamentEntry.coerceIn(1, 1000) }
        SteveStore.saveJson(config.toJson(), CONFIG, playScope); startTable()
    }

    /**
     * Seats the hero at index 0 and the computer seats after it. Sit & Go stacks are fixed at
     * 1500, and each Sit & Go start adds one to the tournament count.
     */
    fun startTable() {
        cancelCpu()
        val buyIn = if (config.mode == HoldemMode.CASH) config.cashBuyIn else 1500
        val heroName = config.playerName.ifEmpty { "Sam" }
        players = arrayListOf<HPlayer>().apply {
            add(HPlayer(0, heroName, buyIn, human = true))
            // names[seat] reads indices 0 through opponents-1, which relies on the clamp in
            // applyConfig.
            for (seat in 0 until config.opponents) add(HPlayer(seat + 1, names[seat], buyIn))
        }
        dealer = -1; handNumber = 0; started = true; tournamentOver = false
        tournamentStarted = if (config.mode == HoldemMode.SIT_AND_GO) System.currentTimeMillis() else null
        if (config.mode == HoldemMode.SIT_AND_GO) { stats.tournaments += 1; recordStats("tournament-started", mapOf("tournamentsStarted" to 1.0)) }
        dealHand()
    }

    fun dealHand() {
        if (!started) return
        cancelCpu()
        // Once a Sit & Go has been settled, the next deal starts a fresh table instead of a hand.
        if (tournamentOver) { startTable(); return }
        // A cash player below the big blind is topped back up to the buy-in. In Sit & Go, a player
        // with no chips is marked out for good.
        if (config.mode == HoldemMode.CASH) players.forEach { if (it.stack < bigBlind) it.stack = config.cashBuyIn }
        else players.forEach { it.out = it.stack <= 0 }
        val seated = players.indices.filter { !players[it].out && players[it].stack > 0 }
        // The table ends when one seat or none has chips, or when the hero is out.
        if (seated.size <= 1 || players.first().out) { finishTable(); return }
        heroFoldStreet = null; heroRaisedPreflop = false; heroVoluntaryPreflop = false
        // The button moves to the next seat with chips; the first seated index is the fallback
        // when nextActive finds none.
        dealer = nextActive(dealer) ?: seated.first()
        handNumber++; street = HoldemStreet.PREFLOP; community = arrayListOf(); deck = ArrayList(CardDeck.shuffled())
        heroHandStart = players[0].stack
        // Seats that are out start the hand folded, so they are never in activeInHand and never
        // act.
        players.forEach { it.cards = emptyList(); it.folded = it.out; it.allIn = false; it.bet = 0; it.contributed = 0 }
        // Two passes of one card each go to the seated players in index order.
        repeat(2) { seated.forEach { players[it].cards = players[it].cards + deck.removeAt(0) } }
        // Heads-up, the button posts the small blind and acts first preflop; with more players the
        // next seat after the button posts it.
        val smallBlindSeat = if (seated.size == 2) dealer else nextActive(dealer)!!
        val bigBlindSeat = nextActive(smallBlindSeat)!!
        // commit caps each blind at the stack, so a short stack posts part of a blind and goes
        // all-in.
        commit(smallBlindSeat, smallBlind); commit(bigBlindSeat, bigBlind)
        // With blinds of 10 and 20 and a big blind that has only 5 chips, currentBet is max(10, 5)
        // = 10, and other players owe only 10.
        currentBet = max(players[smallBlindSeat].bet, players[bigBlindSeat].bet); minimumRaise = bigBlind
        // The blinds are included here, so the big blind still gets an option when everyone just
        // calls.
        needsAction = HashSet(canActIndices)
        acting = nextNeedingAction(bigBlindSeat)
        message = "Hand $handNumber · ${players[dealer].name} has the button."
        syncRaiseBounds(); save(); advanceAutomatedTurns()
    }

    /**
     * These hero entry points do nothing unless it is seat 0's turn. allIn asks for the hero's bet
     * plus stack, which is the largest total perform allows.
     */
    fun fold() { if (heroTurn) perform(Act.Fold, 0) }
    fun checkOrCall() { if (heroTurn) perform(Act.Call, 0) }
    fun raise() { if (heroTurn) perform(Act.RaiseTo(raiseTo), 0) }
    fun allIn() { val hero = hero ?: return; if (heroTurn) perform(Act.RaiseTo(hero.bet + hero.stack), 0) }

    private fun perform(action: Act, index: Int) {
        // The guard drops stale requests, such as a delayed computer decision that arrives after
        // the turn has moved on.
        if (acting != index || !needsAction.contains(index) || players[index].folded || players[index].allIn) return
        val due = max(0, currentBet - players[index].bet)
        // A preflop call or raise puts money in voluntarily; a posted blind or a check does not.
        if (index == 0 && street == HoldemStreet.PREFLOP && (action is Act.RaiseTo || (action == Act.Call && due > 0))) heroVoluntaryPreflop = true
        when (action) {
            Act.Fold -> { if (index == 0) heroFoldStreet = street; players[index].folded = true; needsAction.remove(index); message = "${players[index].name} folds." }
            // The call is capped at the stack. A call of zero chips is reported as a check.
            Act.Call -> { val amount = commit(index, min(due, players[index].stack)); needsAction.remove(index)
                message = when { amount == 0 -> "${players[index].name} checks."; players[index].allIn -> "${players[index].name} calls all-in for $amount."; else -> "${players[index].name} calls $amount." } }
            is Act.RaiseTo -> { val previous = currentBet
                // The target is clamped between minRaiseTo and an all-in. With currentBet 20,
                // minimumRaise 20, bet 0 and stack 500, a request of 30 becomes 40. With stack 25,
                // the target becomes 25, which is an all-in.
                val target = min(players[index].bet + players[index].stack, max(action.amount, minRaiseTo))
                val amount = commit(index, max(0, target - players[index].bet)); currentBet = max(currentBet, players[index].bet)
                // Only a bet above the old currentBet reopens action. Every other seat that can
                // act must respond, and the next raise must grow by at least the increment just
                // made, or by the big blind if that is larger.
                if (currentBet > previous) {
                    if (index == 0 && street == HoldemStreet.PREFLOP) heroRaisedPreflop = true
                    minimumRaise = max(bigBlind, currentBet - previous)
                    needsAction = HashSet(canActIndices.filterNot { it == index })
                    message = if (players[index].allIn) "${players[index].name} is all-in for $currentBet." else "${players[index].name} raises to $currentBet."
                } else { needsAction.remove(index); message = "${players[index].name} calls $amount." } }
        }
        // When a fold leaves one player, that player takes the pot without any more cards.
        if (activeInHand.size == 1) { awardUncontested(); return }
        acting = nextNeedingAction(index)
        if (needsAction.isEmpty() || acting == null) nextStreet() else { syncRaiseBounds(); save(); advanceAutomatedTurns() }
    }

    /**
     * Clamps the amount to 0..stack and returns the chips actually moved. bet counts the current
     * street, while contributed counts the whole hand and drives the side-pot levels in showdown.
     * An empty stack marks the seat all-in and takes it off needsAction.
     */
    private fun commit(index: Int, amount: Int): Int {
        val chips = amount.coerceAtLeast(0).coerceAtMost(players[index].stack)
        players[index].stack -= chips; players[index].bet += chips; players[index].contributed += chips
        if (players[index].stack == 0) { players[index].allIn = true; needsAction.remove(index) }
        return chips
    }

    private fun nextStreet() {
        // Street bets reset, but contributed keeps growing across streets, so pot is still the
        // whole hand's total.
        players.forEach { it.bet = 0 }; currentBet = 0; minimumRaise = bigBlind
        when (street) {
            // Each street burns the top card before it deals, so the flop uses four cards and the
            // turn and river use two each.
            HoldemStreet.PREFLOP -> { deck.removeAt(0); repeat(3) { community += deck.removeAt(0) }; street = HoldemStreet.FLOP }
            HoldemStreet.FLOP -> { deck.removeAt(0); community += deck.removeAt(0); street = HoldemStreet.TURN }
            HoldemStreet.TURN -> { deck.removeAt(0); community += deck.removeAt(0); street = HoldemStreet.RIVER }
            HoldemStreet.RIVER -> { showdown(); return }
            else -> return
        }
        // After the flop, action starts with the first seat after the button that still needs to
        // act.
        needsAction = HashSet(canActIndices); acting = nextNeedingAction(dealer)
        message = "${street.title} · Pot $pot."
        // When at most one player can still bet, no betting round is possible, so the rest of the
        // board is dealt straight to showdown.
        if (needsAction.size <= 1 && activeInHand.count { !players[it].allIn } <= 1) { runOutBoard(); return }
        syncRaiseBounds(); save(); advanceAutomatedTurns()
    }

    /**
     * Burns and deals one card at a time until the board has five. From the flop, this deals the
     * turn and then the river.
     */
    private fun runOutBoard() { while (community.size < 5) { deck.removeAt(0); community += deck.removeAt(0) }; showdown() }

    private fun awardUncontested() {
        val winner = activeInHand.firstOrNull() ?: return
        // Contributions were already taken from the stacks, so the winner gets back their own
        // chips plus everyone else's.
        val won = pot
        players[winner].stack += won
        finishHand(listOf(winner), "${players[winner].name} wins $won uncontested.", won)
    }

    private fun showdown() {
        street = HoldemStreet.SHOWDOWN; acting = null; needsAction = HashSet()
        // Each distinct contribution level marks a pot boundary. For contributions A=100, B=300
        // and C=300 with C folded, the levels are 100 and 300. The segment at 100 is 100×3=300 and
        // A and B compete for it. The segment at 300 is 200×2=400 and only B can win it.
        val levels = players.map { it.contributed }.filter { it > 0 }.toSet().sorted()
        var previous = 0
        var largestPot = 0
        var heroWon = false
        var heroTied = false
        val lines = arrayListOf<String>()
        for (level in levels) {
            val eligible = players.indices.filter { players[it].contributed >= level }
            val segment = (level - previous) * eligible.size
            largestPot = max(largestPot, segment)
            val segmentEligible = eligible.filter { !players[it].folded }
            if (segmentEligible.isEmpty()) { previous = level; continue }
            // Only one player reached this level, so the segment is that player's uncalled excess
            // and goes back to them.
            if (eligible.size == 1) {
                players[eligible[0]].stack += segment
                lines += "${players[eligible[0]].name} gets $segment in uncalled chips back"
                previous = level
                continue
            }
            // Folded players add to a segment's size, but only players who have not folded are
            // scored.
            val scored = segmentEligible.map { it to PokerEvaluator.evaluate(players[it].cards + community) }
            val best = scored.map { it.second }.max()
            val winners = scored.filter { it.second.compareTo(best) == 0 }.map { it.first }
            if (winners.contains(0) && winners.size > 1) heroTied = true
            // Odd chips go one each to the first winners in seat order. For example, 101 split two
            // ways gives 51 to the lower seat and 50 to the other.
            val share = segment / winners.size
            val remainder = segment % winners.size
            winners.forEachIndexed { order, seat ->
                players[seat].stack += share + if (order < remainder) 1 else 0
                if (seat == 0) heroWon = true
            }
            lines += "${winners.joinToString(" & ") { players[it].name }} win${if (winners.size == 1) "s" else ""} $segment with ${best.name}"
            previous = level
        }
        // Only the hero's result matters to finishHand, so the winner list is either [0] or empty.
        finishHand(if (heroWon) listOf(0) else emptyList(), lines.joinToString(" · "), largestPot, heroTied)
    }

    private fun finishHand(winners: List<Int>, description: String, biggest: Int, tied: Boolean = false) {
        // Returns early when the hand is already finished, so it cannot be counted twice.
        if (street == HoldemStreet.FINISHED) return
        val hero = hero
        val reachedShowdown = street == HoldemStreet.SHOWDOWN && hero?.folded == false
        // This measures the hero's chip change since the deal. It counts toward money only in cash
        // mode, because Sit & Go money is settled once per tournament.
        val heroDelta = ((hero?.stack ?: heroHandStart) - heroHandStart).toDouble()
        val moneyDelta = if (config.mode == HoldemMode.CASH) heroDelta else 0.0
        val heroWon = winners.contains(0)
        val handMetrics = hashMapOf(
            "handsPlayed" to 1.0, "handsWon" to if (heroWon && !tied) 1.0 else 0.0,
            "handsLost" to if (heroWon) 0.0 else 1.0, "handsTied" to if (tied) 1.0 else 0.0,
            "chipsNet" to heroDelta, "totalChipsWon" to heroDelta.coerceAtLeast(0.0), "totalChipsLost" to (-heroDelta).coerceAtLeast(0.0),
            "moneyNet" to moneyDelta, "cashMoneyNet" to moneyDelta, "totalMoneyWon" to moneyDelta.coerceAtLeast(0.0),
            "totalMoneyLost" to (-moneyDelta).coerceAtLeast(0.0), "cashHandsPlayed" to if (config.mode == HoldemMode.CASH) 1.0 else 0.0,
            "largestPotWon" to if (heroWon) pot.toDouble() else 0.0, "largestPotLost" to if (heroWon) 0.0 else pot.toDouble(),
            "showdowns" to if (reachedShowdown) 1.0 else 0.0, "showdownsWon" to if (reachedShowdown && heroWon) 1.0 else 0.0,
            "allInsWon" to if (hero?.allIn == true && heroWon) 1.0 else 0.0, "allInsLost" to if (hero?.allIn == true && !heroWon) 1.0 else 0.0,
            "vpipOpportunities" to 1.0, "vpipActions" to if (heroVoluntaryPreflop) 1.0 else 0.0,
            "preflopRaiseOpportunities" to 1.0, "preflopRaises" to if (heroRaisedPreflop) 1.0 else 0.0)
        // A fold on a street outside the four betting streets has no metric and is skipped.
        heroFoldStreet?.let { folded ->
            val metric = mapOf(HoldemStreet.PREFLOP to "preflopFolds", HoldemStreet.FLOP to "flopFolds",
                HoldemStreet.TURN to "turnFolds", HoldemStreet.RIVER to "riverFolds")[folded]
            if (metric != null) handMetrics[metric] = 1.0
        }
        recordStats("hand-completed", handMetrics)
        street = HoldemStreet.FINISHED; acting = null; message = description
        stats.hands++; stats.biggestPot = max(stats.biggestPot, biggest)
        if (heroWon) { stats.wins++; Haptics.success() } else stats.losses++
        if (config.mode == HoldemMode.CASH) hero?.let { stats.net += it.stack - heroHandStart }
        if (config.mode == HoldemMode.SIT_AND_GO) settleTournamentIfNeeded()
        save()
    }

    /**
     * Whole values print without decimals, so 45.0 gives "$45" and 45.5 gives "$45.50".
     */
    private fun money(value: Double): String = if (Math.rint(value) == value) "$${value.toInt()}" else "$%.2f".format(value)

    private fun settleTournamentIfNeeded() {
        if (tournamentOver) return
        // A Sit & Go is settled when the hero busts or when only one stack with chips remains.
        val live = players.filter { it.stack > 0 }
        val heroAlive = players.firstOrNull()?.stack ?: 0 > 0
        if (heroAlive && live.size != 1) return
        val heroWon = heroAlive && live.size == 1
        // When the hero busts, their place is one behind the players still alive. In a six-player
        // field, busting with three left gives 4th.
        val finish = if (heroWon) 1 else live.size + 1
        // Only the first two places pay; each other finish gets 0.
        val payoutLevels = tournamentPayouts(config.tournamentEntry, players.size)
        val payout = when (finish) {
            1 -> payoutLevels.first
            2 -> payoutLevels.second
            else -> 0.0
        }
        // The net is the prize minus the entry. With entry 10 and six players, first pays 39.0 for
        // a net of 29.0, and second pays 21.0 for a net of 11.0.
        val finishNet = payout - config.tournamentEntry
        stats.net += finishNet; tournamentOver = true
        val now = System.currentTimeMillis()
        recordStats("tournament-completed", mapOf(
            "tournamentsCompleted" to 1.0, "tournamentsWon" to if (heroWon) 1.0 else 0.0,
            "tournamentsLost" to if (heroWon) 0.0 else 1.0,
            "tournamentsCashed" to if (payout > 0) 1.0 else 0.0,
            "moneyNet" to finishNet, "totalMoneyWon" to finishNet.coerceAtLeast(0.0),
            "totalMoneyLost" to (-finishNet).coerceAtLeast(0.0),
            "sitAndGoMoneyNet" to finishNet, "bestFinish" to finish.toDouble(),
            "finalFinish" to finish.toDouble(),
            "sessionDurationSeconds" to kotlin.math.round((now - (tournamentStarted ?: now)) / 1000.0).coerceAtLeast(0.0)
        ))
        if (heroWon) {
            stats.tournamentWins++; Haptics.success()
            message = "You win the Sit & Go! Prize ${money(payout)} · Profit ${money(finishNet)}"
        } else {
            message = if (finish == 2) "You finish 2nd · Prize ${money(payout)} · Net ${money(finishNet)}"
            else "You finish $finish${if (finish == 3) "rd" else "th"} · Result ${money(-config.tournamentEntry.toDouble())}"
        }
    }

    /**
     * Ends the table. In Sit & Go, this still settles the tournament when the hero busts.
     */
    private fun finishTable() {
        street = HoldemStreet.FINISHED; acting = null
        if (config.mode == HoldemMode.SIT_AND_GO) settleTournamentIfNeeded()
        else message = "The table has ended. Start a fresh cash game to rebuy."
        save()
    }

    /**
     * activeInHand holds players still in the hand, including those who are all-in. canActIndices
     * holds only those who can still put in chips.
     */
    private val activeInHand: List<Int> get() = players.indices.filter { !players[it].folded && !players[it].out }
    private val canActIndices: List<Int> get() = activeInHand.filter { !players[it].allIn && players[it].stack > 0 }
    /**
     * Searches clockwise after `after` for a seat that is not out and has chips, wrapping around.
     * `after` itself is checked last.
     */
    private fun nextActive(after: Int): Int? { if (players.isEmpty()) return null; for (i in 1..players.size) { val candidate = (after + i + players.size) % players.size; if (!players[candidate].out && players[candidate].stack > 0) return candidate }; return null }
    /**
     * Searches clockwise for the next seat in needsAction that has not folded and is not all-in.
     * It returns null when none is left, which ends the betting round.
     */
    private fun nextNeedingAction(after: Int): Int? { if (players.isEmpty()) return null; for (i in 1..players.size) { val candidate = (after + i) % players.size; if (candidate in needsAction && !players[candidate].allIn && !players[candidate].folded) return candidate }; return null }

    /**
     * Cancels both the pending delayed post and any decision coroutine already running.
     */
    private fun cancelCpu() { cpuJob?.cancel(); handler.removeCallbacksAndMessages(null) }
    private fun advanceAutomatedTurns() { acting?.let { if (!players[it].human) scheduleCPU() } }
    /**
     * The delay comes from config.speed, so computer turns are paced for the player.
     */
    private fun scheduleCPU() { val index = acting ?: return
        if (players[index].human) return
        handler.postDelayed({ cpuAct(index) }, config.speed.delay) }

    /**
     * Snapshots the cards, board and opponent count before launching. An all-in call decision uses
     * 2,500 samples instead of 700.
     */
    private fun cpuAct(index: Int) {
        if (acting != index) return
        val due = max(0, currentBet - players[index].bet)
        val level = config.difficulty
        val cards = players[index].cards
        val board = community.toList()
        val opponents = activeInHand.count { it != index }
        val samples = if (due >= players[index].stack) 2_500 else 700
        cpuJob = scope.launch {
            // Beginner plays a random strength, Casual uses preflop strength or (hand category +
            // 1) / 9 after the flop, and Expert runs the Monte Carlo estimate off the main thread.
            val strength = when (level) {
                HoldemDifficulty.BEGINNER -> Math.random()
                HoldemDifficulty.CASUAL -> if (street == HoldemStreet.PREFLOP) PokerEvaluator.preflopStrength(cards)
                    else (PokerEvaluator.evaluate(cards + board).category + 1) / 9.0
                HoldemDifficulty.EXPERT -> withContext(Dispatchers.Default) {
                    estimatedEquity(cards, board, opponents, samples)
                }
            }
            // The equity estimate can take time, so the turn is checked again before acting.
            if (acting != index || !isActive) return@launch
            // The price is the share of the final pot the call would pay for. With pot 100 and due
            // 50, it is 50/150 ≈ 0.33.
            val price = if (due == 0) 0.0 else due.toDouble() / max(1, pot + due)
            val noise = Math.random() * if (level == HoldemDifficulty.EXPERT) 0.07 else 0.24
            // The noise is centred on zero: Expert shifts strength by up to ±0.035, and other
            // levels by up to ±0.12.
            val judgment = strength + (noise - if (level == HoldemDifficulty.EXPERT) 0.035 else 0.12)
            when {
                // Folds only when facing a bet whose price is more than 0.06 above the judgment.
                // Raises when the judgment is above 0.69 and the stack covers the call plus two
                // big blinds; the raise target adds the largest of minimumRaise, two big blinds or
                // half the pot. Otherwise it checks or calls.
                due > 0 && judgment + 0.06 < price -> perform(Act.Fold, index)
                judgment > 0.69 && players[index].stack > due + bigBlind * 2 ->
                    perform(Act.RaiseTo(currentBet + max(minimumRaise, max(bigBlind * 2, pot / 2))), index)
                else -> perform(Act.Call, index)
            }
            // perform has already bumped through save, and this bump makes sure the UI updates
            // after the coroutine's decision.
            bump()
        }
    }

    /**
     * Each sample shuffles the unseen cards, completes the board, and deals two cards to each
     * opponent. It returns the fraction of samples won, with ties counted as shares.
     */
    internal fun estimatedEquity(hole: List<PlayingCard>, board: List<PlayingCard>, opponents: Int, samples: Int): Double {
        val known = (hole + board).toSet(); if (opponents <= 0) return 1.0
        var wins = 0.0
        repeat(samples) {
            val unseen = CardDeck.standard.filterNot { it in known }.shuffled().toMutableList()
            val simulatedBoard = board.toMutableList(); while (simulatedBoard.size < 5) simulatedBoard += unseen.removeAt(0)
            val heroScore = PokerEvaluator.evaluate(hole + simulatedBoard)
            val rivals = (0 until opponents).map { PokerEvaluator.evaluate(listOf(unseen.removeAt(0), unseen.removeAt(0)) + simulatedBoard) }
            // opponents is positive here, so rivals is never empty.
            val bestRival = rivals.maxOrNull()!!
            // Ties split the win evenly with every rival holding the same best hand.
            if (heroScore > bestRival) wins++ else if (heroScore.compareTo(bestRival) == 0) wins += 1.0 / (1 + rivals.count { it.compareTo(bestRival) == 0 })
        }
        return wins / samples
    }

    /**
     * hero is always seat 0, and the hero getters below read players[0] directly.
     */
    val hero: HPlayer? get() = players.firstOrNull()
    val heroTurn: Boolean get() = acting == 0 && players.isNotEmpty() && !players[0].folded && !players[0].allIn
    val pot: Int get() = players.sumOf { it.contributed }
    val heroAmountToCall: Int get() = if (players.isNotEmpty()) max(0, currentBet - players[0].bet) else 0
    /**
     * A raise must reach at least currentBet plus the last increment, and never less than two big
     * blinds.
     */
    val minRaiseTo: Int get() = max(currentBet + minimumRaise, bigBlind * 2)
    val maxRaiseTo: Int get() = if (players.isEmpty()) minRaiseTo else players[0].bet + players[0].stack
    /**
     * Defaults the raise to currentBet plus two big blinds, within minRaiseTo..maxRaiseTo. With
     * currentBet 2 and a big blind of 2, that is 6, unless the hero's stack caps it lower.
     */
    private fun syncRaiseBounds() { raiseTo = min(maxRaiseTo, max(minRaiseTo, currentBet + bigBlind * 2)) }

    val bigBlind: Int get() = blinds.second
    val smallBlind: Int get() = blinds.first
    val blindLabel: String get() = if (config.mode == HoldemMode.CASH) "$$smallBlind / $$bigBlind" else "$smallBlind / $bigBlind · Level ${blinds.third}"
    /**
     * Cash blinds are fixed at 1/2. In Sit & Go, the level rises every 600,000 ms (ten minutes) up
     * to the tenth level, so at 25 minutes the index is 2, giving 25/50 at level 3. Each read uses
     * the clock at that moment.
     */
    private val blinds: Triple<Int, Int, Int> get() {
        if (config.mode != HoldemMode.SIT_AND_GO) return Triple(1, 2, 1)
        val ladder = listOf(10 to 20, 15 to 30, 25 to 50, 40 to 80, 60 to 120, 100 to 200, 150 to 300, 250 to 500, 400 to 800, 600 to 1200)
        val started = tournamentStarted ?: return Triple(ladder[0].first, ladder[0].second, 1)
        val level = min(ladder.lastIndex, max(0, ((System.currentTimeMillis() - started) / 600_000L).toInt()))
        return Triple(ladder[level].first, ladder[level].second, level + 1)
    }

    /**
     * This is the hero's chip change since the deal, and 0 while no hand has started.
     */
    val handNet: Int get() = (hero?.stack ?: heroHandStart) - heroHandStart
    /**
     * Cash mode passes handNet × 100 to GameMoney.format; Sit & Go shows signed chips with
     * grouping, such as "+1,200 chips".
     */
    val handNetLabel: String get() = if (config.mode == HoldemMode.CASH) GameMoney.format(handNet * 100, true)
        else "${if (handNet > 0) "+" else ""}%,d chips".format(handNet)

    /**
     * Stops any pending computer turn and saves, so the table resumes from the same point.
     */
    fun leave() { cancelCpu(); save() }
    /**
     * Every event also carries the opponent count and the lowercase difficulty.
     */
    private fun recordStats(type: String, metrics: Map<String, Double>) {
        GamesAccount.record(
            game = "texas-holdem",
            type = type,
            metrics = metrics + mapOf("opponentCount" to config.opponents.toDouble()),
            details = mapOf("difficulty" to config.difficulty.name.lowercase()),
            owner = playScope
        )
    }
    /**
     * Writes every field that init reads back, under SAVE for the current playScope. It bumps
     * first, so each save also refreshes the UI.
     */
    private fun save() { bump(); SteveStore.saveJson(JSONObject().put("config", config.toJson()).put("players", JSONArray(players.map { it.toJson() }))
        .put("deck", JSONArray(deck.map { it.toJson() })).put("community", JSONArray(community.map { it.toJson() }))
        .put("dealer", dealer).put("acting", acting ?: JSONObject.NULL).put("street", street.name)
        .put("currentBet", currentBet).put("minimumRaise", minimumRaise).put("needsAction", JSONArray(needsAction.toList()))
        .put("started", started).put("handNumber", handNumber).put("message", message)
        .put("tournamentStarted", tournamentStarted ?: JSONObject.NULL)
        .put("stats", JSONObject().put("hands", stats.hands).put("wins", stats.wins).put("losses", stats.losses)
            .put("net", stats.net).put("biggestPot", stats.biggestPot).put("tournaments", stats.tournaments).put("tournamentWins", stats.tournamentWins))
        .put("tournamentOver", tournamentOver).put("heroHandStart", heroHandStart)
        .put("heroFoldStreet", heroFoldStreet?.name ?: JSONObject.NULL).put("heroRaisedPreflop", heroRaisedPreflop).put("heroVoluntaryPreflop", heroVoluntaryPreflop), SAVE, playScope) }

    companion object {
        /**
         * These keys hold the config and the game save separately, so a bad save still leaves the
         * chosen table settings.
         */
        const val CONFIG = "texas-holdem.config.v1"; const val SAVE = "texas-holdem.save.v1"

        // Two-player Sit & Go has one finishing place; larger fields pay 65/35.
        fun tournamentPayouts(entry: Int, playerCount: Int): Pair<Double, Double> {
            // The pool is the entry times the player count, with at least two players. First place
            // is 65% rounded to cents and second takes the rest, so the two always sum to the
            // pool. An entry of 7 with three players gives 13.65 and 7.35.
            val pool = (entry.coerceAtLeast(0) * playerCount.coerceAtLeast(2)).toDouble()
            if (playerCount <= 2) return pool to 0.0
            val first = Math.round(pool * 0.65 * 100) / 100.0
            return first to pool - first
        }
    }
}
