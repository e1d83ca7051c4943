/*
 * Holds a fixed catalogue of LibraryGame entries and a lookup by id. Each entry pairs an id string
 * with display text, a symbol escape, a LibraryGroup and a tint, taken either from SteveColors or
 * built inline.
 */
package com.belsatra.stevesgames.ui

import androidx.compose.ui.graphics.Color

/** All games shown in the library, with their group, symbol and tint. */
object Library {
    /**
     * Callers iterate in this list order. It is not grouped, so the Arcade entry game2048 sits
     * among the puzzle and card entries before the Arcade block. Exactly two entries pass isNew =
     * true. Ids should stay distinct, because byId returns only the first match.
     */
    val all: List<LibraryGame> = listOf(
        LibraryGame("path", "Path", "Every square. One perfect connection.", "\u3030", LibraryGroup.Puzzles, SteveColors.mint, isNew = true),
        LibraryGame("binary", "Binary", "Sun and moon. A beautiful balance.", "\u2600", LibraryGroup.Puzzles, SteveColors.amber, isNew = true),
        LibraryGame("game2048", "2048", "Slide. Merge. Keep climbing.", "\u25A6", LibraryGroup.Arcade, SteveColors.amber),
        LibraryGame("reversi", "Reversi", "Corners matter. Think ahead.", "\u25D0", LibraryGroup.Puzzles, SteveColors.cyan),
        LibraryGame("fiveCardDraw", "Video Slots", "Ten hands. One draw. Video-poker odds.", "\uD83C\uDCA0", LibraryGroup.Cards, Color(0.7f, 0.4f, 0.95f)),
        LibraryGame("sudoku", "Sudoku", "Six levels. Hints that teach.", "\u25A9", LibraryGroup.Puzzles, Color(0.4f, 0.9f, 0.75f)),
        LibraryGame("texasHoldem", "Texas Hold\u2019em", "Cash games and tournament nights.", "\u2660", LibraryGroup.Cards, Color(1f, 0.35f, 0.32f)),
        LibraryGame("sokoban", "Sokoban", "100 warehouses. Design your own.", "\uD83D\uDCE6", LibraryGroup.Puzzles, SteveColors.mint),
        LibraryGame("crowns", "Crowns", "One crown. Every region. Endless kingdoms.", "\u265B", LibraryGroup.Puzzles, SteveColors.gold),

        // Arcade
        LibraryGame("missileCommand", "Missile Command", "Six cities. Three batteries. One last defense.", "\u25CE", LibraryGroup.Arcade, Color(0.3f, 0.85f, 1f)),
        LibraryGame("superasteroids", "Super Asteroids", "Blast the rocks. Survive the field.", "\u2604", LibraryGroup.Arcade, Color(0.6f, 0.75f, 1f)),
        LibraryGame("space-invaders", "Space Invaders", "Hold the line against the descending fleet.", "\uD83D\uDC7E", LibraryGroup.Arcade, Color(0.4f, 1f, 0.5f)),
        LibraryGame("galaga", "Galactic Swarm", "Dive-bombing aliens. Chase the high score.", "\u2708", LibraryGroup.Arcade, Color(0.3f, 0.85f, 1f)),
        LibraryGame("tetris", "Tetris", "Stack, clear, and speed up.", "\u259A", LibraryGroup.Arcade, Color(0.75f, 0.5f, 1f)),
        LibraryGame("pacman", "Pac-Man", "Eat the dots. Outsmart the ghosts.", "\u15E7", LibraryGroup.Arcade, Color(1f, 0.9f, 0.2f)),
        LibraryGame("snake", "Snake", "Grow longer without crossing yourself.", "\uD83D\uDC0D", LibraryGroup.Arcade, Color(0.45f, 0.95f, 0.45f)),
    )

    /**
     * A linear scan returns the first entry whose id equals the argument exactly, including case,
     * so byId("tetris") gives the Tetris entry. An unknown id throws NoSuchElementException
     * instead of returning null, so callers must pass an id present in all.
     */
    fun byId(id: String): LibraryGame = all.first { it.id == id }
}
