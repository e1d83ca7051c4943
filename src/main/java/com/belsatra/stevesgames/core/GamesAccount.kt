/*
 * Keeps the device-wide play state: who is signed in, the results ledger for the active storage
 * scope, and sync status held in Compose state so the UI can observe it. start restores a saved
 * sign-in or stays local, loads the ledger stored under that scope, and begins a refresh loop.
 * record either folds results straight into local summaries or queues them as pending events for
 * an account. refresh uploads pending events in batches and pulls per-game summaries from the
 * server. login, playLocally and deleteAccount switch scope and replace a generation token, so a
 * refresh begun under the old session stops before writing anything further.
 */
package com.belsatra.stevesgames.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Account/ledger state shared by every game on the device. */
object GamesAccount {

    /**
     * The order here is the order in which refresh fetches summaries, and it sets the keys of
     * stats.
     */
    val gameIDs: List<String> = listOf(
        "5carddraw", "2048", "reversi", "sudoku", "texas-holdem", "superasteroids",
        "space-invaders", "galaga", "tetris", "pacman", "snake", "sokoban",
        "missile-command", "crowns", "path", "binary",
    )

    /**
     * The ledger is saved once per scope, so local play and each account keep separate ledgers
     * under this same key.
     */
    private const val LEDGER_KEY = "stats.ledger.v1"

    private val api = GamesAPI()
    private var credentials: GamesSession? = null
    /**
     * Running on Main lets coroutines write the Compose state directly, and SupervisorJob keeps
     * one failed child from cancelling the scope or the refresh loop.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var refreshLoop: Job? = null
    /**
     * Replaced on every login and logout; refresh compares its captured copy after each network
     * await and stops once they differ.
     */
    private var generation = java.util.UUID.randomUUID()

    var identity by mutableStateOf<GamesIdentity?>(null)
        private set
    var ledger by mutableStateOf(GamesLedger())
        private set
    var isSyncing by mutableStateOf(false)
        private set
    var needsLogin by mutableStateOf(false)
        private set
    var status by mutableStateOf("Local play · saved on this device")
        private set
    var scope by mutableStateOf("local")
        private set

    val isLocal: Boolean get() = identity == null
    val pendingCount: Int get() = ledger.pending.size

    /** Displayed metrics for a game, from the shared ledger. */
    fun metrics(game: String): Map<String, Double> = ledger.displayed(game)

    /** Displayed metrics of every game, by game id, for the stats dialog. */
    val stats: Map<String, Map<String, Double>>? get() = gameIDs.associateWith { metrics(it) }

    fun start() {
        // A persisted scope other than "local" means an account was in use when the app last ran.
        if (SteveStore.scope != "local") {
            // Persisted account scope: restore the saved sign-in.
            credentials = GamesKeystore.load()
            identity = credentials?.account
            if (identity != null) {
                scope = identity!!.scope
                status = "Account stats · checking connection"
            } else {
                // There is no keystore session, but the identity saved in the "local" namespace
                // keeps the account's scope, so its ledger stays visible while needsLogin asks for
                // a new sign-in.
                identity = SteveStore.loadJson("account.identity", "local")
                    ?.let { GamesIdentity.from(it) }
                scope = identity?.scope ?: "local"
                needsLogin = identity != null
                status = if (identity == null) "Local play · saved on this device"
                         else "Sign in again to sync your results"
            }
        }
        // Writing the scope back keeps SteveStore in step with the resolved scope, which is also
        // record's default owner.
        SteveStore.scope = scope
        ledger = SteveStore.loadJson(LEDGER_KEY, scope)
            ?.let { GamesLedger.from(it) } ?: GamesLedger()
        // A new start (the activity made again) replaces the earlier loop rather than adding one.
        refreshLoop?.cancel()
        // The first refresh runs at once, then every 30 seconds; each call returns early when
        // there are no credentials or a sync is already running.
        refreshLoop = syncScope.launch {
            refresh()
            while (true) {
                delay(30_000L)
                refresh()
            }
        }
    }

    /** @throws GamesAPIError */
    suspend fun login(username: String, password: String) {
        // If api.login throws, nothing below runs, so the previous scope, ledger and credentials
        // stay as they were.
        val session = api.login(username.trim(), password)
        GamesKeystore.save(session)
        generation = java.util.UUID.randomUUID() // invalidate in-flight refreshes
        credentials = session
        identity = session.account
        scope = session.account.scope
        SteveStore.scope = scope
        // The identity is saved under "local" so that start can still find the account's scope
        // when the keystore holds no session.
        SteveStore.saveJson(session.account.toJson(), "account.identity", "local")
        ledger = SteveStore.loadJson(LEDGER_KEY, scope)
            ?.let { GamesLedger.from(it) } ?: GamesLedger()
        needsLogin = false
        // A refresh still running under the old generation will not clear isSyncing in its finally
        // block, so it is cleared here.
        isSyncing = false
        status = "Loading your account stats…"
        refresh()
    }

    suspend fun playLocally() {
        val logoutToken = credentials
        if (logoutToken != null) {
            // Any failure of the logout call is ignored, so switching to local play goes ahead
            // offline.
            runCatching { api.request("/auth/logout", method = "POST", credentials = logoutToken, expectJson = false) }
        }
        generation = java.util.UUID.randomUUID() // invalidate in-flight refreshes
        credentials = null
        identity = null
        scope = "local"
        GamesKeystore.clear()
        SteveStore.scope = "local"
        // The account's ledger stays saved under its own scope; only the in-memory ledger
        // switches.
        ledger = SteveStore.loadJson(LEDGER_KEY, "local")
            ?.let { GamesLedger.from(it) } ?: GamesLedger()
        isSyncing = false
        needsLogin = false
        status = "Local play · saved on this device"
    }

    /**
     * Asks the server to delete the signed-in account (its session and results go with it), then
     * plays locally. @throws GamesAPIError
     */
    suspend fun deleteAccount() {
        // When not signed in, this throws before any request is made.
        val session = credentials ?: throw GamesAPIError.MissingSession
        api.request("/auth/account", method = "DELETE", credentials = session, expectJson = false)
        // This is reached only if the delete request did not throw.
        playLocally()
    }

    /**
     * owner is read from SteveStore.scope at call time, so a game keeps writing to the scope it
     * began in even if the user switches before it ends; passing the same eventId again is ignored
     * for account owners.
     */
    fun record(
        game: String,
        type: String,
        metrics: Map<String, Double>,
        details: Map<String, String> = emptyMap(),
        eventId: String = java.util.UUID.randomUUID().toString(),
        owner: String = SteveStore.scope,
    ) {
        // A ledger owned by a scope that is not active is read from storage instead of taken from
        // memory.
        var ownerLedger = if (owner == scope) ledger
        else SteveStore.loadJson(LEDGER_KEY, owner)?.let { GamesLedger.from(it) } ?: GamesLedger()
        // Details are added after metrics, so a details entry with the same key replaces the
        // metric value.
        val eventDetails = HashMap<String, Any>(metrics)
        eventDetails.putAll(details)
        // Local results never queue; they are folded into the game's summary at once.
        if (owner == "local") {
            ownerLedger = ownerLedger.copy(
                summaries = ownerLedger.summaries +
                    (game to GamesLedger.fold(game, ownerLedger.summaries[game] ?: emptyMap(), eventDetails)),
            )
        } else if (ownerLedger.pending.none { it.eventId == eventId }) {
            // An eventId already pending is not queued twice, which makes a retried record with a
            // fixed id harmless.
            ownerLedger = ownerLedger.copy(
                pending = ownerLedger.pending + StatsEvent(eventId, game, type, metrics = eventDetails),
            )
        }
        // The ledger is saved even when the duplicate check left it unchanged.
        SteveStore.saveJson(ownerLedger.toJson(), LEDGER_KEY, owner)
        if (owner == scope) {
            ledger = ownerLedger
            // For an account, each recorded result triggers an immediate sync attempt.
            if (!isLocal) {
                syncScope.launch {
                    refresh()
                }
            }
        }
    }

    /** Seed a game's local metrics as a display baseline when none exists yet. */
    fun seedLocal(game: String, metrics: Map<String, Double>) {
        // A baseline is seeded only in local play and never overwrites an existing summary.
        if (isLocal && ledger.summaries[game] == null) {
            ledger = ledger.copy(summaries = ledger.summaries + (game to metrics))
            persist()
        }
    }

    /** Clear 5-card draw to a known-empty local display baseline. */
    fun resetLocalPoker() {
        // Account summaries come from the server, so only the local baseline is cleared.
        if (!isLocal) return
        ledger = ledger.copy(summaries = ledger.summaries + ("5carddraw" to emptyMap()))
        persist()
    }

    suspend fun refresh() {
        val authToken = credentials ?: return
        // The isSyncing guard stops the loop and record-triggered refreshes from overlapping.
        if (isLocal || isSyncing) return
        val owner = scope
        val generationAtStart = generation
        isSyncing = true
        try {
            try {
                val session = api.request("/auth/session", credentials = authToken).json
                    .getJSONObject("account")
                if (generationAtStart != generation) return
                // A session for a different account scope goes to the catch below like any other
                // failure.
                if (GamesIdentity.from(session).scope != owner) {
                    throw GamesAPIError.MissingSession
                }
                needsLogin = false
                // At most 50 passes of 100 events each, so one refresh uploads up to 5000 events.
                var batches = 0
                while (batches < 50) {
                    batches += 1
                    // Rejected events remain in pending but are no longer resent.
                    val batch = ledger.pending.filter { ledger.rejected[it.eventId] == null }.take(100)
                    val accepted = HashSet<String>()
                    if (batch.isNotEmpty()) {
                        val body = JSONObject()
                            .put("events", JSONArray(batch.map { it.toJson() }))
                            .toString()
                        val response = api.request("/events/batch", method = "POST", body = body, credentials = authToken)
                        if (generationAtStart != generation) return
                        val results = response.json.getJSONArray("results")
                        for (index in 0 until results.length()) {
                            val result = results.getJSONObject(index)
                            val eventId = result.getString("eventId")
                            // Any other status marks an event neither accepted nor rejected, so it
                            // stays pending and is sent again on a later pass.
                            when (result.getString("status")) {
                                "accepted", "already-accepted" -> accepted += eventId
                                "rejected" -> ledger = ledger.copy(
                                    rejected = ledger.rejected + (eventId to result.optString("reason", "Result needs attention")),
                                )
                            }
                        }
                    }
                    // Every game's summary is fetched on every pass, even when no events were
                    // sent; pending entries are pruned and the ledger saved game by game, so a
                    // failure partway through keeps the games already done.
                    for (game in gameIDs) {
                        val summary = api.request("/games/$game/summary", credentials = authToken).json
                        val metricsObject = summary.getJSONObject("metrics")
                        if (generationAtStart != generation) return
                        val metrics = buildMap {
                            for (key in metricsObject.keys()) {
                                // Values that are not numbers are skipped.
                                val number = metricsObject.opt(key) as? Number ?: continue
                                put(key, number.toDouble())
                            }
                        }
                        ledger = ledger.copy(
                            summaries = ledger.summaries + (game to metrics),
                            pending = ledger.pending.filter { !(it.gameId == game && it.eventId in accepted) },
                        )
                        persist()
                    }
                    // The loop stops when nothing was sent or nothing was accepted, so events that
                    // keep failing cannot repeat it 50 times.
                    if (batch.isEmpty() || accepted.isEmpty()) break
                    val hasRetryable = ledger.pending.any { ledger.rejected[it.eventId] == null }
                    if (!hasRetryable) break
                }
                // Rejected results take priority over the pending count in the status text.
                status = when {
                    ledger.rejected.isNotEmpty() -> "Some results need attention · retained on this device"
                    pendingCount == 0 -> "Account stats are up to date"
                    else -> "$pendingCount results waiting to sync"
                }
            } catch (error: Exception) {
                // A cancelled caller (the stats dialog closing) is no network failure.
                if (error is CancellationException) throw error
                // A switched session owns the status now, so a stale failure leaves it untouched.
                if (generationAtStart != generation) return
                // Only a 401 response sets needsLogin; other errors, including the scope mismatch,
                // leave it as it was and read as offline.
                if (error is GamesAPIError.Response && error.code == 401) needsLogin = true
                status = if (needsLogin) "Sign in again · results saved for your account"
                         else "Offline · account results saved to sync later"
            }
        } finally {
            // Under a newer generation, isSyncing belongs to login or playLocally, which reset it
            // themselves.
            if (generationAtStart == generation) isSyncing = false
        }
    }

    private fun persist() {
        // The ledger is always saved under the active scope, not a record owner.
        SteveStore.saveJson(ledger.toJson(), LEDGER_KEY, scope)
    }
}
