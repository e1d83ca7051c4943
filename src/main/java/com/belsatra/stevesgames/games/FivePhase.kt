/*
 * Names three phases: idle, holding and complete.
 */
package com.belsatra.stevesgames.games

enum class FivePhase { IDLE, HOLDING, COMPLETE }
