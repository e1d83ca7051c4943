/*
 * Defines four grid directions with one-letter codes and unit x/y offsets.
 */
package com.belsatra.stevesgames.games

/**
 * from matches the first character of code and returns null for anything else; UP uses dy = -1.
 */
enum class Dir(val code: String, val dx: Int, val dy: Int, val label: String) { UP("U", 0, -1, "Up"), RIGHT("R", 1, 0, "Right"), DOWN("D", 0, 1, "Down"), LEFT("L", -1, 0, "Left"); companion object { fun from(c: Char): Dir? = entries.firstOrNull { it.code[0] == c } } }
