/*
 * Holds and advances one run of a missile-defence game, in which the player fires interceptors
 * from three batteries to protect six cities from falling warheads, bombers and satellites.
 * `start` returns a fresh live state, and the caller then calls `tick` each frame and `fire` on
 * input. `tick` spawns enemies, moves everything, resolves blasts and impacts, and calls
 * `finishWave` once the field is empty. That opens an intermission, which ends in `nextWave`.
 * `toJson` and `from` round-trip every field, including the random generator's state, so a
 * restored run continues identically.
 */
package com.belsatra.stevesgames.games

import com.belsatra.stevesgames.core.SplitMix
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MissileState {
    var runID = UUID.randomUUID().toString(); var wave = 1; var score = 0
    var cities = MutableList(cityX.size) { true }; var ammo = mutableListOf(10, 10, 10)
    var batteries = mutableListOf(true, true, true)
    var missiles = arrayListOf<DefenseMissile>(); var blasts = arrayListOf<DefenseBlast>(); var aircraft = arrayListOf<DefenseAircraft>()
    /**
     * `remaining` counts enemy warheads still to spawn this wave, and `intermission` above zero
     * means the game is between waves.
     */
    var aircraftTimer = 5.0; var intermission = 0.0; var remaining = 12; var spawnTimer = 1.8; var lastBonus = 0; var bankedCities = 0; var awardedCities = 0
    var shots = 0; var kills = 0; var elapsed = 0.0; var gameOver = false; var ready = true; var reported = false; var random = SplitMix.random()
    /**
     * Wave 1 gives a multiplier of 1, wave 2 gives (2+1)/2 = 1, wave 3 gives 2, and from wave 11
     * it is capped at 6.
     */
    val livingCities get() = cities.count { it }; val multiplier get() = minOf(6, (wave + 1) / 2)
    val message get() = when { ready -> "Defend your cities"; gameOver -> "The last city has fallen"; intermission > 0 -> "Wave secured · +$waveBonus bonus"; wave >= 6 -> "Smart bombs incoming"; wave >= 2 -> "Watch the skies"; else -> "Every city counts" }
    /**
     * Builds a new instance with its own run ID and random generator rather than resetting this
     * one, so the caller must keep the returned object.
     */
    fun start() = MissileState().apply { ready = false }

    fun fire(at: MPoint, battery: Int): Boolean {
        // Refuses to fire before start, after game over, during an intermission, or from an
        // unknown, destroyed or empty battery.
        if (ready || gameOver || intermission != 0.0 || battery !in ammo.indices || !batteries[battery] || ammo[battery] <= 0) return false
        val point = MPoint(at.x.coerceIn(20.0, 980.0), at.y.coerceIn(20.0, 650.0))
        val origin = MPoint(batteryX[battery], ground - 15)
        // The middle battery's interceptors fly twice as fast as those from the outer two.
        missiles.add(DefenseMissile(start = origin, point = origin.copy(), target = point, speed = if (battery == 1) 740.0 else 370.0, kind = 1))
        ammo[battery]--; shots++; return true
    }

    fun addScore(points: Int) {
        // Banks one city for each 10,000-point boundary crossed since the last award, so going
        // from 9,900 to 20,100 banks two.
        score += points
        (score / 10_000 - lastBonus).takeIf { it > 0 }?.let { bankedCities += it; awardedCities += it; lastBonus = score / 10_000 }
    }

    var waveBonus = 0
    fun finishWave() {
        if (gameOver || intermission != 0.0) return
        // Counted before any cities are restored, so with 4 cities, 10 shots left and multiplier 2
        // this gives (400 + 50) × 2 = 900.
        waveBonus = (livingCities * 100 + ammo.sum() * 5) * multiplier
        addScore(waveBonus)
        // Rebuilds destroyed cities from left to right while banked cities remain, and any surplus
        // carries over to later waves.
        for (i in cities.indices) if (!cities[i] && bankedCities > 0) { cities[i] = true; bankedCities-- }
        if (livingCities == 0) gameOver = true else intermission = 3.0
    }

    fun nextWave() {
        wave++; ammo = mutableListOf(10, 10, 10); batteries = mutableListOf(true, true, true)
        // Spawns 18 warheads in wave 2, and the count reaches its cap of 64 at wave 18; cities are
        // not restored here.
        remaining = min(64, 12 + wave * 3); spawnTimer = 1.4; aircraftTimer = 3.0
        missiles = arrayListOf(); blasts = arrayListOf(); aircraft = arrayListOf(); intermission = 0.0
    }

    /**
     * Picks among nine ground points, the six cities followed by the three batteries, whether or
     * not they are still standing.
     */
    private fun randomTarget() = MPoint((cityX + batteryX)[random.nextInt(9)], ground)
    private fun spawn(from: MPoint? = null, smart: Boolean = false) {
        val start = from?.copy() ?: MPoint(random.nextDoubleInRange(30.0, 970.0), 0.0)
        // Warheads dropped by aircraft fly between y 90 and 230, so they can only become splitting
        // warheads when they were released above y 100.
        val mirv = !smart && wave >= 2 && start.y < 100 && random.nextInt(4) == 0
        // Base speed is 28 + 4.5 per wave, which is 32.5 in wave 1 and capped at 148 from wave 27;
        // smart bombs fly at 82% of it.
        missiles.add(DefenseMissile(start = start, point = start.copy(), target = randomTarget(), speed = (if (smart) 0.82 else 1.0) * minOf(148.0, 28 + wave * 4.5), kind = if (smart) 2 else if (mirv) 3 else 0))
    }

    fun tick(dt: Double) {
        if (ready || gameOver) return; elapsed += dt
        // While the intermission runs, nothing else moves.
        if (intermission > 0) { intermission -= dt; if (intermission <= 0) nextWave(); return }
        spawnTimer -= dt; aircraftTimer -= dt
        // At most one warhead spawns per tick. From wave 6, every warhead spawned while
        // `remaining` is a multiple of 5 is a smart bomb.
        if (remaining > 0 && spawnTimer <= 0) { spawn(smart = wave >= 6 && remaining % 5 == 0); remaining--; spawnTimer = max(.22, 1.3 - wave * .055) }
        // Aircraft appear only while warheads remain to spawn, entering just off one edge; their
        // interval bottoms out at 4 seconds from wave 23.
        if (wave >= 2 && remaining > 0 && aircraftTimer <= 0) { val direction = if (random.bool()) 1.0 else -1.0; aircraft.add(DefenseAircraft(point = MPoint(if (direction > 0) -40.0 else 1040.0, random.nextDoubleInRange(90.0, 230.0)), direction = direction, satellite = random.bool())); aircraftTimer = max(4.0, 12 - wave * .35) }
        blasts.forEach { it.age += dt }; blasts.removeAll { it.age >= 2 }
        // Each aircraft releases a warhead from its current position every 2.2 seconds.
        for (plane in aircraft) { plane.point.x += plane.direction * (if (plane.satellite) 100.0 else 65.0) * dt; plane.drop -= dt; if (plane.drop <= 0) { spawn(from = plane.point); plane.drop = 2.2 } }
        val hit = HashSet<Any>()
        // Iterates over a copy and records hits by ID. The new blast joins `blasts` before
        // missiles are checked, so it can destroy warheads in this same tick.
        for (plane in aircraft.toList()) if (blasts.any { !it.hostile && it.point.distance(plane.point) < it.radius + 13 }) { hit.add(plane.id); addScore(100 * multiplier); kills++; blasts.add(DefenseBlast(point = plane.point.copy())) }
        aircraft.removeAll { it.id in hit || it.point.x < -60 || it.point.x > 1060 }
        // Removals and new split warheads are gathered here and applied after the loop, so
        // `missiles` is not changed while it is being iterated.
        val dead = HashSet<Any>(); val additions = arrayListOf<DefenseMissile>()
        for (m in missiles) {
            // smart bombs (kind 2) sidestep the nearest friendly blast
            if (m.kind == 2) blasts.filter { !it.hostile && it.point.distance(m.point) < it.radius + 58 }.minByOrNull { it.point.distance(m.point) }?.let { near -> m.point.x = (m.point.x + (if (m.point.x >= near.point.x) 1.0 else -1.0) * 95 * dt).coerceIn(20.0, 980.0) }
            m.point = m.point.toward(m.target, m.speed * dt)
            // Interceptors (kind 1) are never destroyed by blasts. Smart bombs must come within 1
            // unit of a blast's radius and other warheads within 3, and each kill adds a blast
            // that can chain onto later missiles.
            if (m.kind != 1 && blasts.any { !it.hostile && it.point.distance(m.point) <= it.radius + (if (m.kind == 2) 1 else 3) }) { dead.add(m.id); addScore(if (m.kind == 2) 125 * multiplier else 25 * multiplier); kills++; blasts.add(DefenseBlast(point = m.point.copy())); continue }
            if (m.point.distance(m.target) < 1) {
                dead.add(m.id)
                if (m.kind == 1) blasts.add(DefenseBlast(point = m.point.copy()))
                else {
                    blasts.add(DefenseBlast(point = m.point.copy(), hostile = true))
                    // A warhead landing within 42 units horizontally destroys a city, or destroys
                    // a battery and wipes out its ammo.
                    for (i in cities.indices) if (abs(cityX[i] - m.point.x) < 42) cities[i] = false
                    for (i in batteries.indices) if (abs(batteryX[i] - m.point.x) < 42) { batteries[i] = false; ammo[i] = 0 }
                }
            } else if (m.kind == 3 && !m.split && m.point.y > 210) { m.split = true; repeat(2) { additions.add(DefenseMissile(start = m.point.copy(), point = m.point.copy(), target = randomTarget(), speed = m.speed, kind = 0)) } }
        }
        // Split warheads are added after the removals, so they first move on the next tick.
        missiles.removeAll { it.id in dead }; missiles.addAll(additions)
        // The wave also waits for the last blast to age out, which takes up to 2 seconds.
        if (remaining == 0 && missiles.isEmpty() && aircraft.isEmpty() && blasts.isEmpty()) finishWave()
    }

    fun toJson(): JSONObject = JSONObject().put("runID", runID).put("wave", wave).put("score", score)
        .put("cities", JSONArray(cities)).put("ammo", JSONArray(ammo)).put("batteries", JSONArray(batteries))
        .put("missiles", JSONArray(missiles.map { it.toJson() })).put("blasts", JSONArray(blasts.map { it.toJson() })).put("aircraft", JSONArray(aircraft.map { it.toJson() }))
        .put("remaining", remaining).put("spawnTimer", spawnTimer).put("aircraftTimer", aircraftTimer).put("intermission", intermission)
        .put("lastBonus", lastBonus).put("bankedCities", bankedCities).put("awardedCities", awardedCities).put("waveBonus", waveBonus)
        .put("shots", shots).put("kills", kills).put("elapsed", elapsed).put("ready", ready).put("gameOver", gameOver).put("reported", reported).put("rng", random.state)

    companion object {
        // Y grows downward: warheads spawn at y 0 and land at `ground`.
        const val ground = 690.0; const val width = 1000.0; const val height = 750.0
        val cityX = listOf(180.0, 290.0, 400.0, 600.0, 710.0, 820.0)
        val batteryX = listOf(65.0, 500.0, 935.0)
        @Throws(JSONException::class)
        fun from(o: JSONObject) = MissileState().apply {
            runID = o.getString("runID"); wave = o.getInt("wave"); score = o.getInt("score")
            cities = MutableList(o.getJSONArray("cities").length()) { o.getJSONArray("cities").getBoolean(it) }
            ammo = MutableList(o.getJSONArray("ammo").length()) { o.getJSONArray("ammo").getInt(it) }
            batteries = MutableList(o.getJSONArray("batteries").length()) { o.getJSONArray("batteries").getBoolean(it) }
            missiles = (0 until o.getJSONArray("missiles").length()).mapTo(arrayListOf()) { DefenseMissile.from(o.getJSONArray("missiles").getJSONObject(it)) }
            blasts = (0 until o.getJSONArray("blasts").length()).mapTo(arrayListOf()) { DefenseBlast.from(o.getJSONArray("blasts").getJSONObject(it)) }
            aircraft = (0 until o.getJSONArray("aircraft").length()).mapTo(arrayListOf()) { DefenseAircraft.from(o.getJSONArray("aircraft").getJSONObject(it)) }
            remaining = o.getInt("remaining"); spawnTimer = o.getDouble("spawnTimer"); aircraftTimer = o.getDouble("aircraftTimer"); intermission = o.getDouble("intermission")
            lastBonus = o.getInt("lastBonus"); bankedCities = o.getInt("bankedCities"); awardedCities = o.getInt("awardedCities"); waveBonus = o.getInt("waveBonus")
            shots = o.getInt("shots"); kills = o.getInt("kills"); elapsed = o.getDouble("elapsed"); ready = o.getBoolean("ready"); gameOver = o.getBoolean("gameOver")
            reported = o.getBoolean("reported"); random = SplitMix(o.optLong("rng", 1))
        }
    }
}
