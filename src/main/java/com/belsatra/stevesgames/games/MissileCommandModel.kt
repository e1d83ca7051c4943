/*
 * Runs a missile-defence game for a Compose UI. It owns a MissileState, advances it from frame
 * callbacks, turns taps into shots, and persists it per account through SteveStore. The UI reads
 * state, revision and hud: revision bumps on every change, while hud bumps only when the summary
 * values change. step and pause save periodically and report progress to GamesAccount. start and
 * game over report completion, guarded by state.reported.
 */
package com.belsatra.stevesgames.games

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belsatra.stevesgames.core.GameFeedback
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

class MissileCommandModel {
    val owner = GamesAccount.scope
    var state by mutableStateOf(MissileState())
        private set
    var revision by mutableIntStateOf(0)
        private set
    var hud by mutableIntStateOf(0)
        private set
    /**
     * Hash of the last HUD summary; hud increments only when a new hash differs.
     */
    private var hudKey = 0
    var paused by mutableStateOf(false)
    var selectedBattery by mutableIntStateOf(1)
    var aim by mutableStateOf(MPoint(500.0, 300.0))
    var autoBattery by mutableStateOf(SteveStore.loadString("missile-command.autoBattery", owner)?.toBooleanStrictOrNull() ?: true)
        private set
    var sound by mutableStateOf(SteveStore.loadString("missile-command.sound", owner)?.toBooleanStrictOrNull() ?: true)
        private set
    private val feedback = GameFeedback()
    private var checkpoint = 0.0
    private var lastProgress = 0.0
    init {
        // A stored save that fails to parse is ignored, leaving the default state.
        SteveStore.loadJson(SAVE, owner)?.let { stored -> runCatching { state = MissileState.from(stored) } }
        // A restored game that is underway resumes paused.
        paused = !state.ready && !state.gameOver
    }
    private fun touchHud() { val next = listOf(state.score, state.ammo, state.batteries, state.cities, state.wave, state.intermission > 0, state.ready, state.gameOver, paused, state.waveBonus).hashCode(); if (next != hudKey) { hudKey = next; hud++ } }
    val best get() = max(state.score, (GamesAccount.metrics("missile-command")["score"] ?: 0.0).toInt())
    fun setAuto(v: Boolean) { autoBattery = v; SteveStore.saveString(v.toString(), "missile-command.autoBattery", owner) }
    fun updateSound(v: Boolean) { sound = v; SteveStore.saveString(v.toString(), "missile-command.sound", owner); if (!v) feedback.stop() }
    fun start() { reportComplete(); state = state.start(); paused = false; checkpoint = 0.0; lastProgress = 0.0; save(); revision++; touchHud() }
    fun fire(point: MPoint, battery: Int? = null) {
        aim = point
        if (paused) return
        var b = battery ?: selectedBattery
        // With auto mode and no explicit battery, picks the living battery with ammo whose x is
        // nearest the target. If none qualifies, the shot is dropped.
        if (battery == null && autoBattery) b = (0 until 3).filter { state.batteries[it] && state.ammo[it] > 0 }.minByOrNull { abs(MissileState.batteryX[it] - point.x) } ?: return
        // The selected battery, sound and counters change only if the state accepts the shot.
        if (state.fire(point, b)) { selectedBattery = b; feedback.play(0, sound, true); revision++; touchHud() }
    }
    fun step(dt: Double) {
        if (paused || state.ready || state.gameOver) return
        // simulate in sub-steps of at most 1/120 s
        val seconds = dt.coerceIn(0.0, .05); val steps = max(1, ceil(seconds / 0.008333333333333333).toInt())
        // Counts are captured before ticking, so the sounds below play only for changes within
        // this frame.
        val kills = state.kills; val cities = state.livingCities; val intermission = state.intermission
        repeat(steps) { state.tick(seconds / steps) }
        if (state.kills > kills || state.livingCities < cities) feedback.play(1, sound, state.livingCities < cities)
        if (intermission == 0.0 && state.intermission > 0) feedback.play(2, sound)
        checkpoint += seconds; lastProgress += seconds
        // Saves every 5 simulated seconds, or immediately on game over after reporting completion.
        if (state.gameOver) { reportComplete(); save() } else if (checkpoint >= 5) { save(); checkpoint = 0.0 }
        if (lastProgress >= 30) { reportProgress(); lastProgress = 0.0 }
        revision++; touchHud()
    }
    fun pause() { paused = true; feedback.stop(); save(); reportProgress(); touchHud() }
    fun save() = SteveStore.saveJson(state.toJson(), SAVE, owner)
    private fun reportProgress() {
        // Progress events send gamesPlayed 0, so only the completion event counts a game. Nothing
        // is sent before start or once completion is reported.
        if (!state.ready && !state.reported) GamesAccount.record("missile-command", "game-progress", mapOf("gamesPlayed" to 0.0, "score" to state.score.toDouble(), "bestWave" to state.wave.toDouble()), owner = owner)
    }
    private fun reportComplete() {
        if (!state.ready && !state.reported) {
            // reported is set and saved before recording, so a later start or game over doesn't
            // report this run again.
            state.reported = true; save()
            GamesAccount.record("missile-command", "game-completed", mapOf("gamesPlayed" to 1.0, "score" to state.score.toDouble(), "bestWave" to state.wave.toDouble(), "totalShotsFired" to state.shots.toDouble(), "totalIntercepted" to state.kills.toDouble(), "bonusCities" to state.awardedCities.toDouble()), eventId = state.runID, owner = owner)
        }
    }
    companion object { const val SAVE = "missile-command.save.v1" }
}
