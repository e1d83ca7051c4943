/*
 * Game formats, each paired with a display title.
 */
package com.belsatra.stevesgames.games

enum class HoldemMode(val title: String) {
    CASH("Cash Game"), SIT_AND_GO("Sit & Go")
}
