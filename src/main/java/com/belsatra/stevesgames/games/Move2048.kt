/*
 * Defines the four directions a 2048 slide can take.
 */
package com.belsatra.stevesgames.games

enum class Move2048 { LEFT, RIGHT, UP, DOWN }
