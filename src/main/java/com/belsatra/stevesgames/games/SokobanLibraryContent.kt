/*
 * Renders a scrollable level-picker screen for the Sokoban game with two views: a campaign grid
 * and a list of the player's own designs. A shared MutableState flag picks the view; the two
 * filter chips write it and the body reads it. The screen changes nothing in the game itself. Each
 * action goes out through the constructor callbacks: onSelect starts a level, onEdit opens one in
 * the designer, and onClose leaves the screen. Campaign tiles read the progress each level shows,
 * its star count and whether it is current, from SokobanGame.
 */
package com.belsatra.stevesgames.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.FilterChip
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belsatra.stevesgames.ui.ArcadeButton
import com.belsatra.stevesgames.ui.MessageBanner
import com.belsatra.stevesgames.ui.SteveColors
import com.belsatra.stevesgames.ui.Txt

/**
 * Holds only callbacks, the game to read from and the view flag. The caller owns the MutableState,
 * so the chosen tab is kept wherever that state lives.
 */
internal class SokobanLibraryContent(
    private val onEdit: (SokobanLevel) -> Unit,
    private val game: SokobanGame,
    private val onClose: () -> Unit,
    private val custom: MutableState<Boolean>,
    private val onSelect: (SokobanLevel) -> Unit,
) {
    /**
     * This is an extension on BoxWithConstraintsScope so that maxWidth can be read to size the
     * campaign grid.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Wider screens fit more level tiles per row.
        val columns = if (maxWidth > 600.dp) 5 else 3
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Txt("Warehouses", 28.sp, Color.White, FontWeight.ExtraBold, Modifier.weight(1f))
                TextButton(onClose) { Txt("Done", 20.sp, Color.White) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips are exclusive because one is selected on !custom.value and the
                // other on custom.value. Each one sets the flag to a fixed value, not a toggle, so
                // tapping the active chip changes nothing.
                FilterChip(!custom.value, { custom.value = false }, label = {
                    Txt(
                        "Campaign",
                        15.sp,
                        SteveColors.ivory
                    )
                })
                FilterChip(custom.value, { custom.value = true }, label = {
                    Txt(
                        "My designs",
                        15.sp,
                        SteveColors.ivory
                    )
                })
            }

            if (custom.value) {
                // A new design starts from SokobanLevel.draft() and goes straight to the editor,
                // not into game.customs. It only shows up in this list once something else adds it
                // there.
                ArcadeButton("＋ Design a New Warehouse", Modifier.fillMaxWidth(), mintC, true, onClick = { onEdit(SokobanLevel.draft()) })
                // The help banner is shown only when there are no designs, above the empty list.
                if (game.customs.isEmpty()) MessageBanner(
                    "Build your own challenge",
                    "Place walls, goals, crates and a player. Save drafts, verify a solution, then play-test."
                )
                // Inside this loop, custom is the SokobanLevel being drawn, which shadows the
                // MutableState field of the same name.
                game.customs.forEach { custom ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                Color.White.copy(.06f),
                                RoundedCornerShape(20.dp)
                            )
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Txt(custom.title, 24.sp, SteveColors.ivory, FontWeight.Bold)
                        // An empty solution marks a design as an unverified draft. Otherwise its
                        // optimalPushes is shown as the par.
                        Txt(
                            if (custom.solution.isEmpty()) "Draft · not verified" else "Verified · ${custom.optimalPushes} push par",
                            17.sp,
                            mintC,
                            FontWeight.Medium
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            ArcadeButton(
                                "Edit",
                                Modifier.weight(1f),
                                SteveColors.cyan,
                                onClick = { onEdit(custom) })
                            // Play is enabled only when building a SokobanBoard from the design's
                            // rows does not throw, so a layout the board rejects can still be
                            // edited but not played.
                            ArcadeButton(
                                "Play",
                                Modifier.weight(1f),
                                goldC,
                                true,
                                enabled = runCatching { SokobanBoard(custom.rows) }.isSuccess,
                                onClick = { onSelect(custom) })
                        }
                    }
                }
                Txt(
                    "Designs are saved on this device in your current profile.",
                    17.sp,
                    Color.White.copy(.75f),
                    FontWeight.Medium
                )
            } else {
                // The total of 100 is fixed text. It matches the ten chapters of ten that are
                // drawn below.
                Txt("${game.solvedCount} of 100 warehouses cleared", 22.sp, mintC, FontWeight.Bold)
                Txt(
                    "Start small. Plan ahead. Every level is available.",
                    17.sp,
                    Color.White.copy(.75f),
                    FontWeight.Medium
                )
                // The campaign is sliced by position into ten groups of ten. For example,
                // chapterIndex 3 drops 30 entries and takes the next 10, which are the 31st to
                // 40th levels. Entries past the hundredth are never shown.
                repeat(10) { chapterIndex ->
                    val chapterLevels = SokobanLevel.campaign.drop(chapterIndex * 10).take(10)
                    // The heading comes from the first level's chapter field. If the slice is
                    // empty because the campaign is too short, it falls back to a numbered label.
                    Txt(
                        chapterLevels.firstOrNull()?.chapter ?: "Chapter ${chapterIndex + 1}",
                        25.sp,
                        SteveColors.ivory,
                        FontWeight.Bold,
                        Modifier.padding(top = 12.dp)
                    )
                    // The ten levels are cut into rows of the column count. With 3 columns that
                    // gives rows of 3, 3, 3 and 1, and the last row gets 2 spacers. With 5 columns
                    // it gives two full rows and no padding.
                    chapterLevels.chunked(columns).forEach { rowLevels ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            rowLevels.forEach { level ->
                                val stars = game.starsFor(level)
                                // The current tile is found by matching ids with the game's loaded
                                // level, not by object identity.
                                val current = game.level.id == level.id
                                // The tile fill shows progress: a mint tint once any star is
                                // earned, cyan otherwise. The border shows the current level in
                                // gold. Tapping any tile calls onSelect, whether or not it is
                                // solved.
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .heightIn(min = 92.dp)
                                        .background(
                                            (if (stars > 0) mintC else SteveColors.cyan).copy(.14f),
                                            RoundedCornerShape(18.dp)
                                        )
                                        .border(
                                            BorderStroke(
                                                2.dp,
                                                if (current) goldC else Color.White.copy(.15f)
                                            ),
                                            RoundedCornerShape(18.dp)
                                        )
                                        .clickable { onSelect(level) },
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Txt(
                                        "${level.number}",
                                        30.sp,
                                        SteveColors.ivory,
                                        FontWeight.ExtraBold
                                    )
                                    // The same star count that chose the tile colour is passed to
                                    // Stars, so the colour and the stars always agree.
                                    Stars(stars)
                                }
                            }
                            // Pad a short last row so tiles keep the same width.
                            repeat(columns - rowLevels.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }
    }
}
