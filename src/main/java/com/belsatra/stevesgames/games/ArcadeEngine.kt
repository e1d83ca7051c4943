/*
 * Runs one arcade game inside a WebView whose page is assembled from bundled script assets, and
 * exposes the game's progress to Compose through the observable snapshot, error and loaded
 * properties. Native code drives the page by posting JavaScript through js(). The page calls back
 * through Bridge, registered as "Android", to report readiness, snapshots, saves, scoring events
 * and sounds. JavascriptInterface methods run off the main thread, so Bridge hands every UI-state
 * and loop-map change to the main Handler. An activate() call made before the page reports ready
 * is kept in wantActive and applied by ready().
 */
package com.belsatra.stevesgames.games

import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.SteveStore
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ArcadeEngine(context: Context, val kind: ArcadeKind) {
    companion object {
        /**
         * Maps numeric event details to per-game metrics. Missing level, wave and stage values
         * default to 1.0, and missing counts default to 0.0. Asteroids shot and hit totals appear
         * only for completed events. Example: a completed Tetris event with {score=1200, lines=30}
         * yields gamesPlayed=1.0, score=1200.0, bestLines=30.0 and highestLevel=1.0.
         */
        fun metrics(kind: ArcadeKind, completed: Boolean, d: Map<String, Double>): Map<String, Double> {
            val r = HashMap<String, Double>()
            r["gamesPlayed"] = if (completed) 1.0 else 0.0
            if (kind == ArcadeKind.SuperAsteroids) {
                r["bestLevel"] = d["level"] ?: 1.0
                r["longestGameSeconds"] = d["gameTimeSeconds"] ?: 0.0
                if (completed) {
                    r["totalShotsFired"] = d["shotsFired"] ?: 0.0
                    r["totalHits"] = d["hits"] ?: 0.0
                }
            } else {
                r["score"] = d["score"] ?: 0.0
                if (kind == ArcadeKind.SpaceInvaders) r["bestWave"] = d["wave"] ?: 1.0
                if (kind == ArcadeKind.GalacticSwarm) r["highestStage"] = d["highestStage"] ?: 1.0
                if (kind == ArcadeKind.Tetris) {
                    r["bestLines"] = d["lines"] ?: 0.0
                    r["highestLevel"] = d["level"] ?: 1.0
                }
                if (kind == ArcadeKind.Pacman) r["highestLevel"] = d["level"] ?: 1.0
            }
            return r
        }
    }

    /**
     * Read once at construction. seedBest compares it with GamesAccount.scope.
     */
    val scope = SteveStore.scope
    val webView: WebView
    var snapshot by mutableStateOf(ArcadeSnapshot()); private set
    var error by mutableStateOf<String?>(null); private set
    var loaded by mutableStateOf(false); private set
    private val main = Handler(Looper.getMainLooper())
    private val appContext = context.applicationContext
    /**
     * Remembers a requested activation so that ready() can apply it once the page has loaded.
     */
    private var wantActive = false
    /**
     * Starts random, then buildHtml replaces it with the saved run id and newRun() with a fresh
     * one. Completed events use it as their event id, so all completions in one run share an id.
     */
    private var runId = UUID.randomUUID().toString()
    /**
     * The key includes the kind id, so each game kind keeps its own save.
     */
    private val saveKey = "arcade.${kind.id}.v1"
    private val pool = SoundPool.Builder().setMaxStreams(12)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build()
    /**
     * Maps a sound file name without ".wav" to its SoundPool sample id.
     */
    private val sounds = HashMap<String, Int>()
    /**
     * Maps a sound name to the stream id of its currently looping stream.
     */
    private val loops = HashMap<String, Int>()

    init {
        // Only Asteroids loads sounds. runCatching swallows a missing folder, which leaves sounds
        // empty so that sound() returns early.
        if (kind == ArcadeKind.SuperAsteroids) runCatching {
            appContext.assets.list("arcade/sfx")?.forEach { name ->
                sounds[name.removeSuffix(".wav")] = pool.load(appContext.assets.openFd("arcade/sfx/$name"), 1)
            }
        }
        if (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) WebView.setWebContentsDebuggingEnabled(true)
        webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = false
        webView.settings.allowContentAccess = false
        // The whole page is inlined by buildHtml, so nothing needs the network.
        webView.settings.blockNetworkLoads = true
        webView.setBackgroundColor(android.graphics.Color.BLACK)
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        // The page never receives touch input directly.
        webView.setOnTouchListener { _, _ -> true }
        webView.webChromeClient = object : WebChromeClient() {
            // Forwards page console output to Logcat with its line number. Returning true marks
            // the message as handled.
            override fun onConsoleMessage(m: ConsoleMessage) = true.also { Log.d("SGArcade", "${m.message()} (${m.lineNumber()})") }
        }
        webView.addJavascriptInterface(Bridge(), "Android")
        try {
            // buildHtml reads assets here, so a missing asset throws and its message becomes the
            // error text.
            webView.loadDataWithBaseURL("https://arcade.local/", buildHtml(), "text/html", "utf-8", null)
        } catch (e: Exception) {
            error = e.message ?: "The arcade resources are missing."
        }
    }

    private inner class Bridge {
        /**
         * Seeds the best score first, then applies any activation requested while the page was
         * loading.
         */
        @JavascriptInterface fun ready() = main.post { loaded = true; seedBest(); if (wantActive) js("__api.activate()") }
        @JavascriptInterface fun error(message: String) { main.post { error = message } }
        /**
         * Parsing happens on the bridge thread, and only the assignment is posted to the main
         * thread.
         */
        @JavascriptInterface fun snapshot(json: String) { val s = parseSnapshot(json); main.post { snapshot = s } }
        @JavascriptInterface fun newRun() { runId = UUID.randomUUID().toString() }
        /**
         * The page's engine JSON is stored as a string inside a versioned envelope with the
         * current run id. buildHtml later inlines it unchanged as a JavaScript literal.
         */
        @JavascriptInterface fun save(json: String) { SteveStore.saveJson(JSONObject().put("version", 1).put("runID", runId).put("engine", json), saveKey, scope) }
        /**
         * runId is captured before posting, so the whole batch uses the id that was current on
         * arrival. Entries without a detail object are skipped, and non-numeric detail values are
         * dropped. A type ending in ":completed" records game-completed under the run id; every
         * other event gets its own random id.
         */
        @JavascriptInterface fun events(json: String) { val r = runId; val a = JSONArray(json); main.post {
            for (i in 0 until a.length()) { val o = a.getJSONObject(i); val name = o.getString("type"); val detailObject = o.optJSONObject("detail") ?: continue
                val detail = detailObject.keys().asSequence().mapNotNull { k -> (detailObject.opt(k) as? Number)?.let { k to it.toDouble() } }.toMap()
                val completed = name.endsWith(":completed")
                GamesAccount.record(kind.id, if (completed) "game-completed" else "game-progress", metrics(kind, completed, detail), eventId = if (completed) r else UUID.randomUUID().toString(), owner = scope)
            } } }
        /**
         * Returns early when sound is switched off or the name was never loaded. "loop" starts an
         * endless stream only if that name is not already looping, and stores it only when play
         * returns a nonzero id. Any other action plays the sound once.
         */
        @JavascriptInterface fun sound(name: String, action: String) {
            if (!SteveStore.getBool("sound", true)) return
            val id = sounds[name] ?: return
            // loops is shared with stopAudio, so it is only touched on the main thread.
            main.post { when (action) {
                "stop" -> loops.remove(name)?.let(pool::stop)
                "loop" -> if (!loops.containsKey(name)) pool.play(id, .65f, .65f, 1, -1, 1f).takeIf { it != 0 }?.let { loops[name] = it }
                else -> pool.play(id, .65f, .65f, 1, 0, 1f)
            } }
        }
    }

    private fun asset(name: String) = appContext.assets.open("arcade/$name").bufferedReader().use { it.readText() }

    /**
     * Scripts are concatenated inside one function in a fixed order: host, the kind's game script,
     * the swarm extra for GalacticSwarm only, then adapter and runner. __saved is the saved engine
     * literal, or null when nothing was saved. Tetris alone gets the 128x128 hold canvas and the
     * 128x288 next canvas.
     */
    private fun buildHtml(): String {
        val saved = SteveStore.loadJson(saveKey, scope)
        val engine = saved?.optString("engine")?.takeIf { it.isNotEmpty() } ?: "null"
        saved?.optString("runID")?.takeIf { it.isNotEmpty() }?.let { runId = it }
        val tetris = kind == ArcadeKind.Tetris
        val swarmAssets = if (kind == ArcadeKind.GalacticSwarm) asset("swarm-native.js") else ""
        return """<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no">
<style>html{margin:0;background:#000;overflow:hidden;touch-action:none}
body{position:fixed;left:0;top:0;right:0;bottom:0;margin:0;background:#000;overflow:hidden;display:flex;align-items:center;justify-content:center;gap:8px}canvas{display:block;background:#000;border-radius:12px}
#hold{align-self:flex-start}#next{align-self:flex-start}</style></head><body>
${if (tetris) """<canvas id="hold"></canvas>""" else ""}<canvas id="game"></canvas>${if (tetris) """<canvas id="next"></canvas>""" else ""}
<script>
(function(){
var __worldW=${kind.worldW}, __worldH=${kind.worldH}, __saved=$engine;
function __nativeSound(n,a){Android.sound(n,a);}
${asset("host.js")}
var __kind="${kind.id}";
__host.width=${kind.worldW};__host.height=${kind.worldH};
if(__saved&&__saved.storage)__host.storage=__saved.storage;
__host.element("game").width=${kind.worldW};__host.element("game").height=${kind.worldH};
__host.element("hold").width=128;__host.element("hold").height=128;
__host.element("next").width=128;__host.element("next").height=288;
${asset("${kind.id}.js")}
$swarmAssets
${asset("adapter.js")}
${asset("runner.js")}
})();
</script></body></html>"""
    }

    /**
     * Posts to the main thread, where evaluateJavascript must run, and swallows any failure.
     */
    private fun js(code: String) = main.post { runCatching { webView.evaluateJavascript(code, null) } }

    fun activate() { wantActive = true; if (loaded && error == null) js("__api.activate()") }
    /**
     * Audio stops even if the page never loaded.
     */
    fun deactivate() { wantActive = false; if (loaded) js("__api.deactivate()"); stopAudio() }
    /**
     * The teardown runs 300 ms later, after the deactivate script already queued on the same
     * Handler.
     */
    fun destroy() { deactivate(); main.postDelayed({ runCatching { webView.removeAllViews(); webView.destroy(); pool.release() } }, 300) }
    fun start() { if (error == null) js("__api.start()") }
    fun pause() { js("__api.pause()") }
    fun resume() { js("__api.resume()") }
    /**
     * Example: press("left", true) posts __api.input('left',true).
     */
    fun press(action: String, down: Boolean) { if (error == null) js("__api.input('$action',$down)") }
    /**
     * Strings are single-quoted and other values use toString, so setting("speed", 2) posts
     * __api.setting('speed',2).
     */
    fun setting(name: String, value: Any) { js("__api.setting('$name',${if (value is String) "'$value'" else value})") }
    /**
     * Seeds only when this engine uses the account's scope, passing the stored score or 0.0.
     */
    fun seedBest() { if (scope == GamesAccount.scope) js("__api.seed(${GamesAccount.metrics(kind.id)["score"] ?: 0.0})") }
    fun configureViewport(widthDp: Float) { js("__api.configureViewport($widthDp)") }
    /**
     * Asteroids only. s scales the view up to at least 640x480 world units, and the result is
     * capped at 1400x1000. Example: 360x640 dp gives s = max(1.78, 0.75) = 1.78, so width is about
     * 640 and height is 1138, capped to 1000.
     */
    fun resize(wDp: Float, hDp: Float) {
        if (kind != ArcadeKind.SuperAsteroids || wDp <= 0 || hDp <= 0) return
        val s = maxOf(1f, maxOf(640f / wDp, 480f / hDp))
        js("__api.resize(${minOf(1400f, wDp * s)},${minOf(1000f, hDp * s)})")
    }
    /**
     * autoPause also pauses any one-shot streams still playing.
     */
    private fun stopAudio() { loops.values.forEach(pool::stop); loops.clear(); pool.autoPause() }

    /**
     * Only stats pairs of exactly two elements are kept. Numbers are truncated to Long and grouped
     * in the default locale, so 12345.7 becomes "12,345". Missing fields fall back to defaults
     * such as state "ready", weapon "Cannon", fuel 600 and swarmRemaining 32. charge is null when
     * it is absent or JSON null.
     */
    private fun parseSnapshot(json: String): ArcadeSnapshot {
        val o = JSONObject(json)
        val a = o.optJSONArray("stats")
        val stats = if (a == null) emptyList() else buildList {
            for (i in 0 until a.length()) {
                val p = a.getJSONArray(i); if (p.length() != 2) continue
                add(p.getString(0) to p.opt(1).let { if (it is Number) "%,d".format(it.toLong()) else it.toString() })
            }
        }
        val settingsObject = o.optJSONObject("settings"); val settings = HashMap<String, Any>()
        settingsObject?.keys()?.forEach { settings[it] = settingsObject.get(it) }
        return ArcadeSnapshot(
            o.optString("state", "ready"), o.optBoolean("paused"), stats, settings, o.optString("message"), o.optString("weapon", "Cannon"),
            o.optInt("power", 1), o.optInt("fuel", 600), if (o.has("charge") && !o.isNull("charge")) o.optDouble("charge") else null,
            o.optString("nickname"), o.optInt("seconds"), o.optBoolean("canHold", true), o.optInt("swarmRemaining", 32),
            o.optInt("swarmHits"), o.optBoolean("swarmChallenge"), o.optBoolean("swarmDual"), o.optBoolean("swarmCaptured"))
    }
}
