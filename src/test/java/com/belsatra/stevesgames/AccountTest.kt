package com.belsatra.stevesgames

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belsatra.stevesgames.core.GamesAPI
import com.belsatra.stevesgames.core.GamesAPIError
import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.GamesKeystore
import com.belsatra.stevesgames.core.GamesLedger
import com.belsatra.stevesgames.core.SteveStore
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.StatsServer
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account half of the app (GamesAccount, GamesAPI, GamesLedger) against the stats stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private lateinit var server: StatsServer
    private val account = GamesAccount

    @Before
    fun setUp() {
        server = StatsServer(0, mapOf("steve" to "secret")).start()
        System.setProperty("stevesgames.origin", "http://127.0.0.1:${server.port()}")
        SteveStore.init(ApplicationProvider.getApplicationContext())
        runBlocking { account.playLocally() } // GamesAccount is an object: start each test in local play
    }

    @After
    fun tearDown() {
        runBlocking { account.playLocally() } // and leave it there for the other test classes
        server.stop()
        System.clearProperty("stevesgames.origin")
    }

    @Test
    fun signInShowsTheServersMessageThenLoadsTheAccount() {
        val wrong = runCatching { runBlocking { account.login("steve", "nope") } }.exceptionOrNull()
        assertEquals("Incorrect username or password.", (wrong as GamesAPIError.Response).message)
        assertTrue(account.isLocal)

        runBlocking { account.login(" steve ", "secret") }
        assertEquals("steve", account.identity?.displayName)
        assertNotEquals("local", account.scope)
        assertEquals(account.scope, SteveStore.scope)
        assertEquals(account.identity, GamesKeystore.load()?.account)
        assertEquals("Account stats are up to date", account.status)
    }

    @Test
    fun localResultsFoldIntoTheLocalSummary() {
        account.record(game = "2048", type = "game", metrics = mapOf("score" to 300.0, "gamesPlayed" to 1.0))
        account.record(game = "2048", type = "game", metrics = mapOf("score" to 200.0, "gamesPlayed" to 1.0))
        account.record(game = "sokoban", type = "solve", metrics = mapOf("solvedMask0" to 1.0))
        account.record(game = "sokoban", type = "solve", metrics = mapOf("solvedMask0" to 4.0))
        assertEquals(mapOf("score" to 300.0, "gamesPlayed" to 2.0), account.metrics("2048"))
        assertEquals(5.0, account.stats?.get("sokoban")?.get("solvedMask0"))
        assertTrue(account.ledger.pending.isEmpty())
        val saved = GamesLedger.from(SteveStore.loadJson("stats.ledger.v1", "local")!!)
        assertEquals(account.ledger.summaries, saved.summaries)
    }

    @Test
    fun accountResultsWaitAsPendingThenSyncIntoTheServersSummary() {
        runBlocking { account.login("steve", "secret") }
        account.record(game = "2048", type = "game", metrics = mapOf("score" to 300.0, "gamesPlayed" to 1.0))
        account.record(game = "2048", type = "game", metrics = mapOf("score" to 500.0, "gamesPlayed" to 1.0))
        assertEquals(2, account.pendingCount)
        assertEquals(500.0, account.metrics("2048")["score"]) // pending results show at once
        assertNull(account.ledger.summaries["2048"]?.get("score"))

        settle() // record() started the sync on the main thread
        assertEquals(0, account.pendingCount)
        assertEquals(mapOf("score" to 500.0, "gamesPlayed" to 2.0), account.ledger.summaries["2048"])
        assertEquals("Account stats are up to date", account.status)
    }

    @Test
    fun signOutReturnsToLocalPlayWithLocalFigures() {
        account.record(game = "snake", type = "game", metrics = mapOf("score" to 40.0, "gamesPlayed" to 1.0))
        runBlocking { account.login("steve", "secret") }
        account.record(game = "snake", type = "game", metrics = mapOf("score" to 90.0, "gamesPlayed" to 1.0))
        settle()
        assertEquals(90.0, account.metrics("snake")["score"])
        val session = GamesKeystore.load()!!

        runBlocking { account.playLocally() }
        assertTrue(account.isLocal)
        assertEquals("local", SteveStore.scope)
        assertEquals(mapOf("score" to 40.0, "gamesPlayed" to 1.0), account.metrics("snake"))
        assertNull(GamesKeystore.load())
        // Signing out ended the session on the server too.
        val ended = runCatching { runBlocking { GamesAPI().request("/auth/session", credentials = session) } }.exceptionOrNull()
        assertEquals(401, (ended as GamesAPIError.Response).code)
    }

    @Test
    fun deleteAccountRemovesItOnTheServer() {
        runBlocking { account.login("steve", "secret") }
        runBlocking { account.deleteAccount() }
        assertTrue(account.isLocal)
        assertEquals("local", SteveStore.scope)
        val again = runCatching { runBlocking { account.login("steve", "secret") } }.exceptionOrNull()
        assertEquals(401, (again as GamesAPIError.Response).code)
    }

    @Test
    fun foldFollowsEachKeysRule() {
        val summary = mapOf("solvedMask0" to 5.0, "bestTime4" to 30.0, "bestFinish" to 3.0, "score" to 100.0,
            "highestTile" to 512.0, "finalFinish" to 2.0, "gamesPlayed" to 4.0, "moneyNet" to -20.0)
        val event = mapOf("solvedMask0" to 10, "bestTime4" to 45, "bestFinish" to 1, "score" to 80, "highestTile" to 1024,
            "finalFinish" to 5, "gamesPlayed" to 1, "moneyNet" to 50.5, "difficulty" to "hard", "largestBoard" to 8)
        assertEquals(
            mapOf("solvedMask0" to 15.0, "bestTime4" to 30.0, "bestFinish" to 1.0, "score" to 100.0, "highestTile" to 1024.0,
                "finalFinish" to 5.0, "gamesPlayed" to 5.0, "moneyNet" to 30.5, "largestBoard" to 8.0),
            GamesLedger.fold("any", summary, event),
        )
    }

    @Test
    fun a401DuringSyncAsksToSignInAgainAndKeepsTheResults() {
        runBlocking { account.login("steve", "secret") }
        account.record(game = "tetris", type = "game", metrics = mapOf("score" to 10.0))
        // The account is deleted from another device, which ends this device's session too.
        runBlocking {
            val api = GamesAPI()
            api.request("/auth/account", "DELETE", credentials = api.login("steve", "secret"), expectJson = false)
        }
        runBlocking { account.refresh() }
        assertTrue(account.needsLogin)
        assertEquals("Sign in again · results saved for your account", account.status)
        assertEquals(1, account.pendingCount)
    }

    @Test
    fun aRejectedResultStaysPendingAndIsNotResent() {
        runBlocking { account.login("steve", "secret") }
        account.record(game = "no-such-game", type = "game", metrics = mapOf("score" to 1.0), eventId = "bad")
        runBlocking { account.refresh() }
        assertEquals(mapOf("bad" to "Unknown game."), account.ledger.rejected)
        assertEquals(listOf("bad"), account.ledger.pending.map { it.eventId })
        assertEquals("Some results need attention · retained on this device", account.status)
        runBlocking { account.refresh() }
        assertEquals(1, server.eventsReceived())
    }

    @Test
    fun aCancelledRefreshIsNotReportedOffline() {
        runBlocking { account.login("steve", "secret") }
        runBlocking { // the stats dialog closes while its refresh waits for the server
            launch(start = CoroutineStart.UNDISPATCHED) { account.refresh() }.cancel()
        }
        assertEquals("Account stats are up to date", account.status)
        assertFalse(account.isSyncing)
    }

    /** Runs the main looper until the sync that record() launched on Dispatchers.Main is over. */
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        repeat(2000) {
            if (!account.isSyncing) return
            Thread.sleep(5)
            looper.idle()
        }
    }
}
