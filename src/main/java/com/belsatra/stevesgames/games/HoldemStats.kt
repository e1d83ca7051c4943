/*
 * Mutable hold'em result counters, all starting at zero; only net is fractional.
 */
package com.belsatra.stevesgames.games

class HoldemStats(
    var hands: Int = 0,
    var wins: Int = 0,
    var losses: Int = 0,
    var net: Double = 0.0,
    var biggestPot: Int = 0,
    var tournaments: Int = 0,
    var tournamentWins: Int = 0
)
