package com.belsatra.stevesgames.games

/**
 * The six levels. title is shown and saved (a save restores its level by title); puzzle is the
 * seed, 81 characters in row order with '.' for an empty square, and has exactly one solution;
 * techniques names what the level asks of the player.
 */
enum class SudokuDifficulty(val title: String, val puzzle: String, val techniques: String) {
    Beginner("Beginner", "4.5...96.8...93......86.3.7..647.53..5391682..48.357..3.1.82......15...3.29...6.1",
        "Naked singles: fill each square that has only one possible number."),
    Easy("Easy", "67.....21.8.9.7..532.1.....5..73.....3.6.9.5.....52..6.....3.121..5.6.7.75.....69",
        "Hidden singles: find the only square in a row, column or box that can take a number."),
    Medium("Medium", "..53....8.....857...85..69.87....2...2.7.4.6...9....47.87..29...628.....9....34..",
        "Pointing and claiming: a number locked to one line of a box leaves the rest of that line."),
    Hard("Hard", "...36....1.4...3...327.9...95.....8...3...9...2.....43...5.246...7...2.1....18...",
        "Pairs: two squares of a unit sharing the same two candidates clear them from the others."),
    Expert("Expert", "..24...7....1..3.61.....2.8.2.5..4..5...6...1..9..4.6.2.6.....38.5..3....1...26..",
        "Triples and X-Wings: three squares, or one number on two lines, pin candidates down."),
    Master("Master", ".21.......56..412......6.3.6..1.98.............47.2..1.7.9......896..37.......48.",
        "Forcing chains: follow a candidate forward until it breaks or holds.")
}
