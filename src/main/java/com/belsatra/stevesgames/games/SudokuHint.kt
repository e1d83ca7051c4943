package com.belsatra.stevesgames.games

/** A hint: the value for a cell, with the technique used and its explanation. */
class SudokuHint(
    val cell: Int,
    val value: Int,
    val technique: String,
    val explanation: String
)
