/*
 * Picks the composable that renders a game from its string id and passes every screen the same
 * exit callback. Known ids go to dedicated screens. Some of them share one screen, configured
 * either by a kind or by the id itself. Any other id falls back to a placeholder built from that
 * id's library entry.
 */
package com.belsatra.stevesgames.games

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belsatra.stevesgames.ui.GameHeader
import com.belsatra.stevesgames.ui.Library
import com.belsatra.stevesgames.ui.MessageBanner
import com.belsatra.stevesgames.ui.SteveBackdrop

/**
 * Top-level game dispatcher: routes a game id to its screen. Ids without a screen
 * get a SteveBackdrop with a GameHeader and a "Coming soon" banner.
 */
@Composable
fun GameScreen(id: String, onExit: () -> Unit) {
    // Matching is exact and case-sensitive. "binary" and "path" share LogicScreen and differ only
    // in LogicKind. The six arcade ids pass their own id on, so ArcadeScreen must recognise each
    // of them.
    when (id) {
        "game2048" -> Game2048Screen(onExit)
        "binary" -> LogicScreen(LogicKind.BINARY, onExit)
        "path" -> LogicScreen(LogicKind.PATH, onExit)
        "sudoku" -> SudokuScreen(onExit)
        "texasHoldem" -> HoldemScreen(onExit)
        "fiveCardDraw" -> VideoSlotsScreen(onExit)
        "tetris", "superasteroids", "snake", "space-invaders", "pacman", "galaga" -> ArcadeScreen(id, onExit)
        "sokoban" -> SokobanScreen(onExit)
        "reversi" -> ReversiScreen(onExit)
        "crowns" -> CrownsScreen(onExit)
        "missileCommand" -> MissileCommandScreen(onExit)
        else -> {
            // The fallback header takes its title, subtitle and symbol from this lookup.
            val g = Library.byId(id)
            SteveBackdrop {
                Column(Modifier.fillMaxSize()) {
                    GameHeader(title = g.title, subtitle = g.subtitle, symbol = g.symbol, onBack = onExit)
                    // In the fallback the header's back action is the only way to reach onExit.
                    MessageBanner(title = "Coming soon", subtitle = "This game is being ported.", modifier = Modifier.padding(16.dp))
                }
            }
        }
    }
}
