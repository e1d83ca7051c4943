package com.belsatra.stevesgames.games

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Horizontally scrolling row of selectable chips for one integer setting; without labels the values are shown.
@Composable
private fun ArcadeSettingsPicker(
    map: Map<String, Any>,
    engine: ArcadeEngine,
    title: String,
    key: String,
    values: List<Int>,
    labels: List<String>? = null
) {
    Text(title, fontWeight = FontWeight.SemiBold)
    // A missing or non-numeric entry falls back to the first value, so values must not be empty or
    // this throws. Number.toInt truncates a stored Double, so 2.7 selects the chip for 2. If the
    // stored value matches no chip, none shows as selected.
    val current = (map[key] as? Number)?.toInt() ?: values[0]
    // Scrolls sideways so a long value list is not clipped on narrow screens.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Labels pair with values by index. A shorter or absent label list shows the raw number
        // for the unmatched chips.
        values.forEachIndexed { index, value ->
            FilterChip(selected = current == value, onClick = { engine.setting(key, value) }, label = { Text(labels?.getOrNull(index) ?: value.toString()) })
        }
    }
}

/**
 * As a when expression without else, this must list every ArcadeKind, so adding a kind needs a
 * help text here.
 */
private fun helpText(kind: ArcadeKind) = when (kind) {
    // The scores and rules below are literal text, so a rule change needs a matching edit here.
    ArcadeKind.SpaceInvaders -> "Move left and right while holding Fire. Only one player shot can be in flight at a time. Your shields erode under fire—from either side.\n\nTop-row invaders are worth 30 points, middle rows 20, and bottom rows 10. Hit a passing mothership for a surprise bonus. Clear waves before the fleet reaches your ship."
    ArcadeKind.SuperAsteroids -> "Hold Left or Right to rotate; hold Thrust to accelerate. Tap Fire for cannon shots or mines. Hold Fire for the laser or shield, then release to recharge.\n\nCollect C, L, S, and M powerups. Matching weapons upgrade to power 3. Green fuel pods replenish fuel. Clear every asteroid to reach the next level. Watch for UFOs—and your own returning shots and mine shrapnel."
    ArcadeKind.GalacticSwarm -> "Move left and right while holding Fire. Bosses take two hits. Dive attackers track your position, and returning ships fly at a limited speed.\n\nGold tractor rings warn you for one second before turning green and becoming dangerous. Move out of the beam to avoid capture. Destroy a boss carrying your fighter while it is away from formation to rescue your ship and gain a dual fighter. Shooting it in formation turns the captive hostile.\n\nStage 3, then every fourth stage, is a challenging stage. Hit all 32 enemies for a 10,000-point bonus."
    ArcadeKind.Tetris -> "Move with Left and Right. Use either Spin button to rotate in that direction. Down lowers the piece; Drop places it instantly. Hold swaps your piece once per turn. The shadow shows its landing spot; Next shows three upcoming pieces.\n\nClear 1, 2, 3, or 4 lines for 100, 300, 500, or 800 points multiplied by the current level. Every ten lines increases the level. Soft drops earn 1 point per row; hard drops earn 2."
    ArcadeKind.Pacman -> "Use the direction controls or swipe the maze. Turns are buffered until the next opening.\n\nPellets score 10; power pellets score 50 and let you chase the ghosts. Consecutive ghosts score 200, 400, 800, then 1,600 points. Tunnels wrap across the maze. Finish all pellets to advance through the changing mazes.\n\nChoose speed and ghost difficulty before starting."
    ArcadeKind.Snake -> "Use the direction controls or swipe to turn. You cannot reverse directly into yourself.\n\nRed food scores 10 and grows your snake by one. Blue bonus food scores 50 and grows it by five. Avoid the walls and your own body.\n\nChoose board size, speed, and bonus-food chance in Game Settings."
}
