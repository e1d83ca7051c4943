/*
 * Carries the message explaining why a board was rejected.
 */
package com.belsatra.stevesgames.games

class SokobanException(message: String) : Exception(message)
