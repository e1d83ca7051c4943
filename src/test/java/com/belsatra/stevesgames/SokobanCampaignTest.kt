/*
 * Replays every bundled Sokoban level from its stored move string and checks that it ends won,
 * with exactly the recorded number of pushes. The test also checks the campaign's shape: 100
 * distinct ids, numbers running 1 to 100 in order, and ten chapters each covering one block of ten
 * levels. The store is initialised first because loading the campaign comes after it.
 */
package com.belsatra.stevesgames

import androidx.test.core.app.ApplicationProvider
import com.belsatra.stevesgames.core.SteveStore
import com.belsatra.stevesgames.games.Dir
import com.belsatra.stevesgames.games.SokobanBoard
import com.belsatra.stevesgames.games.SokobanLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bundled campaign: 100 levels in 10 chapters of ten, each cleared by its stored solution. */
@RunWith(RobolectricTestRunner::class)
class SokobanCampaignTest {
    @Test
    fun everyLevelReplaysItsSolution() {
        SteveStore.init(ApplicationProvider.getApplicationContext())
        val campaign = SokobanLevel.campaign
        assertEquals(100, campaign.size)
        assertEquals(100, campaign.map { it.id }.toSet().size)
        // single throws unless each block of ten shares exactly one chapter, and the set size of
        // 10 shows that no two blocks share one.
        assertEquals(10, campaign.chunked(10).map { block -> block.map { it.chapter }.distinct().single() }.toSet().size)
        campaign.forEachIndexed { i, level ->
            assertEquals(i + 1, level.number)
            val board = SokobanBoard(level.rows)
            // Each character is decoded to a direction and applied with moved; a null result means
            // the move is blocked, so the replay stops with the level id.
            val end = level.solution.fold(board.initial) { p, c -> board.moved(p, Dir.from(c)!!) ?: error("${level.id} blocked") }
            assertTrue(level.id, board.won(end))
            // The push count after the replay must equal the level's optimalPushes.
            assertEquals(level.id, level.optimalPushes, end.pushes)
        }
    }
}
