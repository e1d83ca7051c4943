/*
 * Searches for a Sokoban solution with best-first A* over box pushes. Nodes sit in a list linked
 * by parent index, and best holds the fewest pushes seen per state key. The queue orders entries
 * by pushes plus a goal-matching lower bound. Dead states are pruned, and the search stops on
 * cancellation, on the expansion or node limits, or at the deadline.
 */
package com.belsatra.stevesgames.games

import java.util.PriorityQueue

object SokobanSolver {
    /**
     * Search state; edge is the walk plus push from the parent node, and parent -1 marks the root.
     */
    private class Node(val position: SPos, val parent: Int, val edge: List<Dir>, val depth: Int, val key: String)
    private class Entry(val index: Int, val score: Int, val depth: Int)

    fun solve(
        board: SokobanBoard,
        position: SPos,
        limit: Int = 80_000,
        seconds: Double = 8.0,
        useHeuristic: Boolean = true,
        cancelled: () -> Boolean = { false }
    ): SearchResult {
        if (board.won(position)) return SearchResult(SearchResult.Status.SOLVED)
        val allowed = board.safeBoxSquares
        // Any box starting outside safeBoxSquares makes the puzzle impossible.
        if (!allowed.containsAll(position.boxes)) return SearchResult(SearchResult.Status.IMPOSSIBLE)
        val goalOrder = board.goals.sorted()
        // Per goal: push distance from each square a box could be pushed from into that goal
        val goalDist = goalOrder.map { goal ->
            val distance = hashMapOf(goal to 0); val frontier = arrayListOf(goal); var i = 0
            while (i < frontier.size) {
                val current = frontier[i++]
                for (direction in Dir.entries) {
                    val ahead = board.neighbor(current, direction) ?: continue
                    val before = board.neighbor(ahead, direction) ?: continue
                    // A box on ahead can be pushed onto current from before, so distances count
                    // pushes and ignore other boxes.
                    if (ahead in board.floor && before in board.floor && ahead !in distance) {
                        distance[ahead] = distance.getValue(current) + 1
                        frontier += ahead
                    }
                }
            }
            distance
        }
        val heuristicMemo = hashMapOf<String, Int>()
        // Lower bound on remaining pushes: the cheapest assignment of boxes to goals, memoised per
        // box set; 100_000 marks an unreachable pairing.
        fun estimate(boxes: Set<Int>): Int {
            if (!useHeuristic) return 0
            val ordered = boxes.sorted(); val cacheKey = ordered.joinToString(",")
            heuristicMemo[cacheKey]?.let { return it }
            val n = ordered.size; val full = 1 shl n
            val dp = IntArray(full) { 100_000 }; dp[0] = 0
            for (mask in 0 until full) {
                // The mask holds the goals used so far, and ordered[used] is the next box; for
                // boxes a, b, dp[0b11] = min(d0(a)+d1(b), d1(a)+d0(b)).
                val used = mask.countOneBits()
                if (used >= n || dp[mask] == 100_000) continue
                for (j in 0 until n) if ((mask and (1 shl j)) == 0) {
                    val next = mask or (1 shl j)
                    val cost = goalDist[j][ordered[used]] ?: 100_000
                    dp[next] = minOf(dp[next], dp[mask] + cost)
                }
            }
            heuristicMemo[cacheKey] = dp[full - 1]
            return dp[full - 1]
        }
        val nodes = arrayListOf(Node(position, -1, emptyList(), 0, "start"))
        val best = hashMapOf("start" to 0)
        // Lowest score first; ties go to the deeper entry.
        val queue = PriorityQueue(compareBy<Entry> { it.score }
            .thenByDescending { it.depth })
        queue += Entry(0, estimate(position.boxes), 0)
        val deadline = System.nanoTime() + (seconds * 1_000_000_000L).toLong()
        var expanded = 0
        while (queue.isNotEmpty()) {
            val entry = queue.poll()
            // Stop conditions are checked only when expanded is a multiple of 64.
            if (expanded % 64 == 0) {
                if (cancelled()) return SearchResult(SearchResult.Status.CANCELLED, visited = expanded)
                if (expanded >= limit || System.nanoTime() > deadline)
                    return SearchResult(SearchResult.Status.LIMIT, visited = expanded)
            }
            val node = nodes[entry.index]
            // Skips stale entries whose state was later reached in fewer pushes.
            if ((best[node.key] ?: node.depth) < node.depth) continue
            expanded++
            if (board.won(node.position)) {
                var route = emptyList<Dir>(); var index = entry.index
                // Prepends each node's edge while following parent indices back to the root.
                while (index >= 0) { route = nodes[index].edge + route; index = nodes[index].parent }
                return SearchResult(SearchResult.Status.SOLVED, route, node.depth, expanded)
            }
            val walk = board.reachable(node.position.player, node.position.boxes)
            for (box in node.position.boxes.sorted()) {
                for (direction in Dir.entries) {
                    val boxTarget = board.neighbor(box, direction) ?: continue
                    // The player must be able to walk to the square behind the box, taken as the
                    // direction two places on in Dir.entries.
                    val standing = board.neighbor(box, Dir.entries[(direction.ordinal + 2) % 4]) ?: continue
                    val approach = walk[standing] ?: continue
                    if (boxTarget !in allowed || boxTarget in node.position.boxes) continue
                    val newBoxes = node.position.boxes - box + boxTarget; val edge = approach + direction
                    // A 2x2 block with no free floor that holds a box off a goal can never be cleared
                    var frozen = false
                    // Tries the four 2x2 blocks that contain the pushed box.
                    for (top in listOf(boxTarget, boxTarget - 1, boxTarget - board.width, boxTarget - board.width - 1)) {
                        val square = listOf(top, top + 1, top + board.width, top + board.width + 1)
                        if (square.any { it in board.floor && it !in newBoxes }) continue
                        if (square.any { it in newBoxes && it !in board.goals }) { frozen = true; break }
                    }
                    if (frozen) continue
                    // The player ends on the box's old square; the smallest square they can reach
                    // names their region in the state key.
                    val reachableArea = board.reachable(box, newBoxes).keys.min()
                    val nextKey = "${newBoxes.sorted().joinToString(",")}|$reachableArea"
                    if ((best[nextKey] ?: Int.MAX_VALUE) <= node.depth + 1) continue
                    val h = estimate(newBoxes)
                    // Drops states where some box cannot be matched to a goal.
                    if (h >= 100_000) continue
                    best[nextKey] = node.depth + 1
                    // Caps stored nodes at twice limit.
                    if (nodes.size >= limit * 2) return SearchResult(SearchResult.Status.LIMIT, visited = expanded)
                    nodes += Node(SPos(box, newBoxes), entry.index, edge, node.depth + 1, nextKey)
                    queue += Entry(nodes.lastIndex, node.depth + 1 + h, node.depth + 1)
                }
            }
        }
        // The queue is exhausted with no winning state found.
        return SearchResult(SearchResult.Status.IMPOSSIBLE, visited = expanded)
    }
}
