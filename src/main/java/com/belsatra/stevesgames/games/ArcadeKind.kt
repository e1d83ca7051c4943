package com.belsatra.stevesgames.games

import androidx.compose.ui.graphics.Color
import com.belsatra.stevesgames.ui.SteveColors

/**
 * Catalog of arcade games. Each entry keeps its id, title, copy, symbol, and
 * tint, plus the native world size the game runs in.
 */
enum class ArcadeKind(
    val id: String,
    val title: String,
    val subtitle: String,
    val symbol: String,
    val tint: Color,
    val worldW: Int,
    val worldH: Int
) {
    SuperAsteroids("superasteroids", "Super Asteroids",
        "Four weapons. Endless space.", "☄", SteveColors.gold, 900, 650),
    SpaceInvaders("space-invaders", "Space Invaders",
        "Hold the line. Save your shields.", "👾", SteveColors.mint, 672, 768),
    /**
     * The id "galaga" differs from the entry name, and lookups by id must use it as written.
     */
    GalacticSwarm("galaga", "Galactic Swarm",
        "Dive attacks. Rescue. Dual fighters.", "✈", Color.Cyan, 672, 768),
    Tetris("tetris", "Tetris",
        "Stack, spin, hold, and clear.", "▚", Color(0.63f, 0.32f, 0.9f), 300, 600),
    Pacman("pacman", "Pac-Man",
        "Chase pellets. Outsmart the ghosts.", "ᗧ", Color.Yellow, 456, 504),
    Snake("snake", "Snake",
        "One more bite. One more turn.", "🐍", SteveColors.mint, 720, 720);

    /** Whether the game is steered by directions (Snake and Pac-Man). */
    val usesDirections: Boolean get() = this == Snake || this == Pacman

    companion object {
        /**
         * Matches the id string, not the enum name, so "galaga" finds GalacticSwarm. Unknown or
         * differently cased ids return null.
         */
        fun byId(id: String): ArcadeKind? = entries.firstOrNull { it.id == id }
    }
}
