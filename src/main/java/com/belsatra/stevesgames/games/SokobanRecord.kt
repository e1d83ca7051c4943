package com.belsatra.stevesgames.games

/** A result for a level: stars plus the move/push counts. */
class SokobanRecord(val stars: Int, val moves: Int, val pushes: Int)
