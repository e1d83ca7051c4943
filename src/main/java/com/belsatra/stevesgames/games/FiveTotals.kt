/*
 * Holds immutable counts of wagered, won and rounds, each defaulting to zero.
 */
package com.belsatra.stevesgames.games

class FiveTotals(val wagered: Int = 0, val won: Int = 0, val rounds: Int = 0)
