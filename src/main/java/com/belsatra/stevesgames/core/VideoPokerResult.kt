/*
 * Holds a hand's paytable line name and payout, zero when the name is missing from the paytable.
 */
package com.belsatra.stevesgames.core

class VideoPokerResult(val name: String, val payout: Int)
