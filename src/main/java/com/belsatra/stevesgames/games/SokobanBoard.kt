/*
 * Parses a Sokoban level from text rows into flat square indices (y*width+x) and applies the rules
 * to SPos states. The constructor validates shape, tiles, piece counts, connectivity and that the
 * level is not already solved. It assigns floor and goals before calling reachable and won,
 * because both read them. moved builds successor states, won tests completion, and deadlocked
 * prunes hopeless states using the lazily computed safeBoxSquares.
 */
package com.belsatra.stevesgames.games

/** Pure rules. Rows hold walls, floor, goals, boxes and the player; boxes and the player move during play. */
class SokobanBoard(rows: List<String>) {
    /**
     * Width comes from the first row, so an empty list gives 0, which the range check rejects.
     */
    val width = rows.firstOrNull()?.length ?: 0
    val height = rows.size
    val floor: Set<Int>
    val goals: Set<Int>
    val initial: SPos
    init {
        if (width !in 3..14 || height !in 3..14 || rows.any { it.length != width }) throw SokobanException("Use a rectangular board, 3–14 squares per side.")
        val f = HashSet<Int>(); val g = HashSet<Int>(); val b = HashSet<Int>(); val p = ArrayList<Int>()
        // Every character except '#' is floor; '.', '*' and '+' mark goals, '$' and '*' boxes, '@'
        // and '+' the player. For example, x=2, y=1 on a width-5 board becomes index 7.
        rows.forEachIndexed { y, row -> row.forEachIndexed { x, c -> if (c !in " #.@\$*+") throw SokobanException("The board contains an unknown tile."); val i=y*width+x; if(c!='#')f+=i; if(c in ".*+")g+=i; if(c in "\$*")b+=i; if(c in "@+")p+=i } }
        if (p.size != 1) throw SokobanException("Place exactly one player.")
        if (b.isEmpty() || b.size > 8 || b.size != g.size) throw SokobanException("Place 1–8 boxes and the same number of goals.")
        floor = f; goals = g; initial = SPos(p[0], b)
        // A flood fill from the player, ignoring boxes, must reach every floor square.
        if (reachable(initial.player, emptySet()).size != floor.size) throw SokobanException("Connect all floor squares so there are no isolated rooms.")
        if (won(initial)) throw SokobanException("Move at least one box off its goal before testing.")
    }
    /**
     * Returns null when the step leaves the grid. For example, width 5, p=7 and dx=1, dy=0 gives
     * 8.
     */
    fun neighbor(p: Int, d: Dir): Int? { val x=p%width+d.dx; val y=p/width+d.dy; return if(x!in 0 until width||y!in 0 until height) null else y*width+x }
    /**
     * Stepping into a box succeeds only if the square beyond it is floor and free of boxes. Each
     * success adds one move, and a push also adds one push.
     */
    fun moved(s: SPos, d: Dir): SPos? { val t=neighbor(s.player,d)?:return null; if(t !in floor) return null; var b=s.boxes; var pushes=s.pushes; if(t in s.boxes){val u=neighbor(t,d)?:return null;if(u !in floor||u in s.boxes)return null;b=(s.boxes-t)+u;pushes++}; return SPos(t,b,s.moves+1,pushes) }
    fun won(s: SPos) = s.boxes == goals

    /**
     * Holds the squares from which a box can be pushed to a goal, ignoring other boxes. They are
     * found breadth-first by reverse pulls from every goal and computed once on first use.
     */
    val safeBoxSquares: Set<Int> by lazy {
        val safe = goals.toHashSet(); val queue = ArrayList(goals)
        var next = 0
        while (next < queue.size) {
            val square = queue[next++]
            for (d in Dir.entries) {
                val behind = neighbor(square, d) ?: continue
                val standing = neighbor(behind, d) ?: continue
                // Pulling a box back from square to behind needs the player standing one step further.
                if (behind in floor && standing in floor && behind !in safe) {
                    safe += behind; queue += behind
                }
            }
        }
        safe
    }

    fun deadlocked(s: SPos): Boolean {
        if (!safeBoxSquares.containsAll(s.boxes)) return true
        // Each top-left corner stops one short of the right and bottom edges, so top+1 and
        // top+width stay on the grid. A frozen block counts only if one of its boxes is off a
        // goal.
        for (y in 0 until height - 1) for (x in 0 until width - 1) {
            val top = y * width + x
            val block = listOf(top, top + 1, top + width, top + width + 1)
            // A 2x2 block filled with walls and boxes can never move again.
            if (block.all { it !in floor || it in s.boxes } && block.any { it in s.boxes && it !in goals }) return true
        }
        return false
    }

    /**
     * This is a breadth-first search that treats boxes as walls. It maps each reachable square to
     * a shortest direction list, with the start mapped to an empty list.
     */
    fun reachable(player: Int, boxes: Set<Int>): Map<Int, List<Dir>> { val m=HashMap<Int,List<Dir>>(); m[player]=emptyList(); val q=arrayListOf(player); var i=0; while(i<q.size){val at=q[i++];for(d in Dir.entries){val n=neighbor(at,d);if(n!=null&&n in floor&&n !in boxes&&n !in m){m[n]=m[at]!!+d;q+=n}}}; return m }
}
