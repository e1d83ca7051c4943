/*
 * Lists three Sudoku checking modes, each with a display title.
 */
package com.belsatra.stevesgames.games

enum class SudokuValidation(val title: String) {
    Relaxed("Relaxed"),
    Check("Check as you go"),
    Strict("Strict")
}
