package com.belsatra.stevesgames.games

import androidx.compose.runtime.MutableState

// Helpers that read and write the Holdem setup state: a configuration value and a text value held in mutable state.

private fun readHoldemConfig(state: MutableState<HoldemConfig>): HoldemConfig = state.value

private fun writeHoldemConfig(
    state: MutableState<HoldemConfig>,
    config: HoldemConfig,
) {
    // Assigning value notifies Compose, so composables that read this state recompose.
    state.value = config
}

/**
 * Reading value inside a composable subscribes that composable to later writes.
 */
private fun readSetupText(state: MutableState<String>): String = state.value

private fun writeSetupText(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}
