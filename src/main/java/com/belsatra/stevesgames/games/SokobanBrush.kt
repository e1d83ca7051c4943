/*
 * Lists editor brushes with labels and symbols. paint returns new rows with one tile changed at a
 * flat index.
 */
package com.belsatra.stevesgames.games

enum class SokobanBrush(val label: String, val symbol: String) { WALL("Wall","■"), FLOOR("Floor","⌫"), GOAL("Goal","◎"), CRATE("Crate","▣"), PLAYER("Player","☺");
    /**
     * GOAL and CRATE or PLAYER preserve the goal mark ('*', '+'), while WALL and FLOOR erase it.
     * PLAYER first clears the old player, restoring '.' on goals. A bad index returns the rows
     * unchanged.
     */
    companion object { fun paint(rows: List<String>, index: Int, brush: SokobanBrush): List<String> { val width=rows.firstOrNull()?.length?:0; val c=rows.joinToString("").toCharArray(); if(index !in c.indices||width==0) return rows; val goal=c[index] in ".+*"; when(brush){WALL->c[index]='#';FLOOR->c[index]=' ';GOAL->c[index]=when{c[index] in "\$*"->'*';c[index] in "@+"->'+';else->'.'};CRATE->c[index]=if(goal)'*' else '$';PLAYER->{for(i in c.indices)if(c[i] in "@+")c[i]=if(c[i]=='+')'.'else' ';c[index]=if(goal)'+' else '@'}}; return c.concatToString().chunked(width) } }
}
