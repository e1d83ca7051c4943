/*
 * Runs a multi-hand draw poker round with Compose-observable state that is persisted under the
 * current store scope. deal locks the bet, deals five shared cards and charges every hand's stake
 * up front. toggleHold marks cards to keep, and draw completes each hand from its own reshuffle,
 * scores it with VideoSlotsEvaluator and credits the winnings. Each action that changes game state
 * ends by calling save, and init reads that JSON back so a round can resume mid-hold. GamesAccount
 * receives one event at deal and one per hand at draw.
 */
package com.belsatra.stevesgames.games

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belsatra.stevesgames.core.CardDeck
import com.belsatra.stevesgames.core.GameMoney
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.PlayingCard
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.core.VideoPokerResult
import com.belsatra.stevesgames.core.VideoPokerVariant
import com.belsatra.stevesgames.core.VideoSlotsEvaluator
import com.belsatra.stevesgames.ui.Haptics
import org.json.JSONArray
import org.json.JSONObject

class VideoSlotsGame {
    val playScope: String = SteveStore.scope
    var variant by mutableStateOf(VideoPokerVariant.JACKS)
        private set
    var handCount by mutableIntStateOf(1)
        private set
    var phase by mutableStateOf(FivePhase.IDLE)
        private set
    var master by mutableStateOf(listOf<PlayingCard>())
        private set
    var holds by mutableStateOf(List(5) { false })
        private set
    var hands by mutableStateOf(listOf<FiveHand>())
        private set
    var totals by mutableStateOf(FiveTotals())
        private set
    var message by mutableStateOf("Choose a variant and number of hands, then deal.")
    var betCents by mutableIntStateOf(100)
        private set
    var roundBetCents by mutableIntStateOf(100)
        private set
    /**
     * Settings are locked only while cards are being held; IDLE and COMPLETE both allow changes.
     */
    val canChangeSettings: Boolean get() = phase != FivePhase.HOLDING
    /**
     * Scores the five dealt cards before the draw, so a paying starting hand can be shown; it is
     * null outside HOLDING or when nothing pays.
     */
    val openingWin: VideoPokerResult? get() = if (phase == FivePhase.HOLDING && master.size == 5) VideoSlotsEvaluator.score(master, variant).takeIf { it.payout > 0 } else null
    val totalBetCents: Int get() = handCount * betCents
    /**
     * Uses roundBetCents rather than betCents, so changing the bet after a round leaves its shown
     * results unchanged.
     */
    val roundPayoutCents: Int get() = hands.sumOf { (it.payout ?: 0) * roundBetCents }
    /**
     * For example, three hands at 100 cents paying multipliers 0, 1 and 9 give 1000 - 300 = 700
     * cents.
     */
    val roundNetCents: Int get() = roundPayoutCents - hands.size * roundBetCents
    fun payoutCents(h: FiveHand) = (h.payout ?: 0) * roundBetCents
    fun netCents(h: FiveHand) = payoutCents(h) - roundBetCents
    /**
     * A value not listed in GameMoney.bets is silently ignored.
     */
    fun setBet(c: Int) { if (canChangeSettings && c in GameMoney.bets) { betCents = c; save() } }

    init {
        SteveStore.loadJson(KEY, playScope)?.let { o ->
            val count = o.optInt("handCount"); val holdArray = o.optJSONArray("holds")
            // The save is used only if handCount is 1 to 10 and there are five holds; any
            // exception while reading is swallowed by runCatching.
            if (count in 1..10 && holdArray?.length() == 5) runCatching {
                variant = VideoPokerVariant.entries.first { it.name == o.getString("variant") }
                handCount = o.getInt("handCount"); phase = FivePhase.valueOf(o.getString("phase"))
                master = o.getJSONArray("master").let { a -> List(a.length()) { PlayingCard.from(a.getJSONObject(it)) } }
                holds = o.getJSONArray("holds").let { a -> List(5) { a.getBoolean(it) } }
                hands = o.getJSONArray("hands").let { a -> List(a.length()) { FiveHand.from(a.getJSONObject(it)) } }
                o.getJSONObject("totals").let { t -> 
                    // Saves without moneyVersion 2 hold whole units; scale them to cents.
                    val rawWon = t.getInt("won")
                    // For example, a won value of 7 without the version marker becomes 700 cents;
                    // wagered goes through the same check.
                    val won = if (o.optInt("moneyVersion") == 2) rawWon else rawWon * 100
                    val wagered = if (o.optInt("moneyVersion") == 2) t.getInt("wagered") else t.getInt("wagered") * 100
                    totals = FiveTotals(wagered, won, t.getInt("rounds")) 
                }
                // betCents falls back to 100 if it is not an allowed bet, but roundBetCents is
                // restored as stored.
                betCents = o.optInt("betCents", 100).takeIf { it in GameMoney.bets } ?: 100; roundBetCents = o.optInt("roundBetCents", 100)
                // IDLE keeps the default prompt.
                message = when (phase) { FivePhase.HOLDING -> "Tap cards to hold, then draw."; FivePhase.COMPLETE -> "Round complete. Deal again when ready."; else -> message }
            }
        }
        // The local scope seeds account stats from the totals, converted from cents to whole
        // units.
        if (playScope == "local") GamesAccount.seedLocal("5carddraw", mapOf(
            "totalWagered" to totals.wagered / 100.0, "totalWon" to totals.won / 100.0, "netResult" to (totals.won - totals.wagered) / 100.0, "handsPlayed" to totals.rounds.toDouble()
        ))
    }

    fun chooseVariant(v: VideoPokerVariant) { if (canChangeSettings) { variant = v; save() } }
    /**
     * Out-of-range counts are clamped to 1..10 rather than rejected.
     */
    fun chooseHandCount(v: Int) { if (canChangeSettings) { handCount = v.coerceIn(1, 10); save() } }
    fun dealOrDraw() = if (phase == FivePhase.HOLDING) draw() else deal()

    fun deal() {
        if (!canChangeSettings) return
        // Fixes this round's stake, so later bet changes cannot alter payouts.
        roundBetCents = betCents
        master = CardDeck.shuffled().take(5); holds = List(5) { false }; phase = FivePhase.HOLDING; hands = emptyList()
        // The wager and the round count go into the totals at deal time; winnings are added only
        // in draw.
        totals = FiveTotals(totals.wagered + handCount * roundBetCents, totals.won, totals.rounds + 1)
        message = "Tap cards to hold, then draw."
        save()
        
        // The dealt event carries the stake with handsPlayed 0, and each completed hand later adds
        // handsPlayed 1 and its winnings.
        GamesAccount.record("5carddraw", "hand-dealt", mapOf(
            "handsPlayed" to 0.0, "totalWagered" to handCount * roundBetCents / 100.0, "totalWon" to 0.0, "netResult" to -(handCount * roundBetCents) / 100.0
        ), owner = playScope)
    }

    fun toggleHold(i: Int) { if (phase == FivePhase.HOLDING && i in master.indices) { holds = holds.toMutableList().also { it[i] = !it[i] }; Haptics.selection(); save() } }
    fun draw() {
        if (phase != FivePhase.HOLDING) return
        // Every hand gets its own shuffle with the five dealt cards removed, so different hands
        // can draw the same replacement card. The 47 remaining cards always cover up to five
        // replacements, taken in order from the front.
        val next = List(handCount) { val fill = CardDeck.shuffled().filterNot(master::contains).toMutableList(); master.toMutableList().apply { indices.forEach { i -> if (!holds[i]) this[i] = fill.removeAt(0) } } }
        val scored = next.map { VideoSlotsEvaluator.score(it, variant).let { r -> FiveHand(cards = it, result = r.name, payout = r.payout) } }
        hands = scored; val winCents = scored.sumOf { payoutCents(it) }; totals = FiveTotals(totals.wagered, totals.won + winCents, totals.rounds); phase = FivePhase.COMPLETE; message = "Round result: ${GameMoney.format(roundNetCents, true)}"
        // The success haptic fires when winnings reach five times the total stake, for example
        // 1500 cents on three hands of 100. Each hand's event uses hand.id as its eventId.
        if (winCents >= handCount * roundBetCents * 5) Haptics.success(); save(); scored.forEach { hand -> val payout = payoutCents(hand) / 100.0; GamesAccount.record("5carddraw", "hand-completed", mapOf(
            "handsPlayed" to 1.0, "totalWagered" to 0.0, "totalWon" to payout, "netResult" to payout, "bestHandPayout" to payout
        ), eventId = hand.id, owner = playScope) }
    }
    /**
     * Only the local scope can clear totals.
     */
    fun resetTotals() { if (playScope == "local") { totals = FiveTotals(); GamesAccount.resetLocalPoker(); save() } }

    private fun save() = SteveStore.saveJson(JSONObject()
        .put("variant", variant.name).put("handCount", handCount).put("phase", phase.name)
        .put("master", JSONArray(master.map { it.toJson() })).put("holds", JSONArray(holds))
        .put("hands", JSONArray(hands.map { it.toJson() }))
        .put("totals", JSONObject().put("wagered", totals.wagered).put("won", totals.won).put("rounds", totals.rounds))
        .put("moneyVersion", 2).put("betCents", betCents).put("roundBetCents", roundBetCents), KEY, playScope)
    companion object { const val KEY = "five-card-draw.save.v1" }
}
