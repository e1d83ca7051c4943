/*
 * Pairs a board index with a list of indices stored as flips.
 */
package com.belsatra.stevesgames.games

data class ReversiMove(val index: Int, val flips: List<Int>)
