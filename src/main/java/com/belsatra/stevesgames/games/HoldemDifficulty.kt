/*
 * Skill levels, each paired with a display title.
 */
package com.belsatra.stevesgames.games

enum class HoldemDifficulty(val title: String) {
    BEGINNER("Beginner"), CASUAL("Casual"), EXPERT("Expert")
}
