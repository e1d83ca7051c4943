/*
 * Builds, checks and solves two kinds of square grid puzzles, with cells numbered row by row as
 * row * size + col. In the path kind the answer is a route through every cell that starts on clue
 * 1 and meets the numbered cells in order without crossing walls. In the binary kind each cell
 * holds 0 or 1, and -1 means unknown. generate builds a full answer and then sets clues, calling
 * search after each change until exactly one solution remains within its budget. toJson and from
 * turn the puzzle into JSON and back.
 */
package com.belsatra.stevesgames.games

import com.belsatra.stevesgames.core.SplitMix
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class LogicPuzzle(
    val kind: LogicKind,
    val size: Int,
    val seed: Long,
    var clues: MutableList<Int>,
    var solution: List<Int> = emptyList(),
    val walls: MutableSet<Int> = HashSet()
) {
    /**
     * Stores an unordered cell pair as one key, so both orders give the same wall: with size 4,
     * cells 2 and 5 give 2 * 16 + 5 = 37.
     */
    fun edge(a: Int, b: Int): Int = min(a, b) * size * size + max(a, b)

    /**
     * Counts only orthogonal neighbours; across a row break, as with cells 3 and 4 at size 4, dr =
     * 1 and dc = 3, so the pair is rejected.
     */
    fun adjacent(a: Int, b: Int): Boolean {
        val dr = abs(a / size - b / size)
        val dc = abs(a % size - b % size)
        return dr + dc == 1 && edge(a, b) !in walls
    }

    /**
     * Checks that cells are in range, distinct and step between neighbours, and that numbered
     * cells appear as 1, 2, 3 and so on; it does not check length.
     */
    fun pathValid(path: List<Int>): Boolean {
        if (path.isEmpty() || path.any { it !in clues.indices } ||
            clues[path.first()] != 1 || path.toSet().size != path.size) return false
        var expected = 1
        for (i in path.indices) {
            if (i > 0 && !adjacent(path[i - 1], path[i])) return false
            if (clues[path[i]] > 0) {
                if (clues[path[i]] != expected) return false
                expected++
            }
        }
        return true
    }

    /** Returns the cells that break a binary-grid rule; empty if the grid has the wrong size or breaks none. */
    fun binaryConflicts(values: List<Int>): Set<Int> {
        if (values.size != size * size) return emptySet()
        val bad = HashSet<Int>()
        // Axis 0 walks the rows and axis 1 the columns; at size 6, column 2 is cells 2, 8, 14, 20,
        // 26, 32.
        for (axis in 0..1) {
            for (line in 0 until size) {
                val cells = List(size) { i -> if (axis == 0) line * size + i else i * size + line }
                for (value in 0..1) {
                    val equal = cells.filter { values[it] == value }
                    // Unknown cells never match 0 or 1, so a part-filled line is flagged only once
                    // it already holds too many of one value, for example four zeros at size 6.
                    if (equal.size > size / 2) bad += equal
                }
                for (start in 0..size - 3) {
                    val window = cells.subList(start, start + 3)
                    // A window that holds an unknown is skipped, because all three cells must
                    // equal a first cell that is 0 or 1.
                    if (values[window[0]] >= 0 && window.all { values[it] == values[window[0]] }) {
                        bad += window
                    }
                }
            }
        }
        return bad
    }

    fun solved(values: List<Int>): Boolean {
        // For the path kind, values is the route as cell indices; distinct cells of length size *
        // size means every cell is visited.
        if (kind == LogicKind.PATH) return values.size == size * size && pathValid(values)
        if (values.size != size * size || values.any { it !in 0..1 }) return false
        // Any given clue that is not -1 must match the answer at that cell.
        for (i in clues.indices) if (clues[i] >= 0 && clues[i] != values[i]) return false
        return binaryConflicts(values).isEmpty()
    }

    /**
     * If exhausted is false, the budget ran out or the search was cancelled, so count is only a
     * lower bound.
     */
    class Search {
        var count = 0
        var first: List<Int>? = null
        var exhausted = true
    }

    /**
     * Counts solutions for the current clues and stops at two, since that is enough to show the
     * answer is not unique.
     */
    fun search(budget: Int = 100_000, cancelled: () -> Boolean = { false }): Search {
        val result = Search()
        var visits = 0

        // Each call counts one visit, and the cancel callback is polled only every 128 visits;
        // when two solutions are found it stops without clearing exhausted.
        fun aborted(): Boolean {
            visits++
            if (visits > budget || (visits % 128 == 0 && cancelled())) {
                result.exhausted = false
                return true
            }
            return result.count >= 2
        }

        if (kind == LogicKind.BINARY) {
            // Fills in the unknown cell with the fewest legal values first, changing the shared
            // list in place and undoing each change.
            fun backtrack(values: MutableList<Int>) {
                if (aborted() || binaryConflicts(values).isNotEmpty()) return
                var pick = -1
                var options = listOf<Int>()
                for (i in values.indices) {
                    if (values[i] < 0) {
                        val legal = buildList {
                            for (candidate in 0..1) {
                                // Each candidate is tried in place, then the cell is reset to -1
                                // before any return below.
                                values[i] = candidate
                                if (binaryConflicts(values).isEmpty()) add(candidate)
                            }
                        }
                        values[i] = -1
                        // An unknown cell that can take neither value is a dead end for this
                        // branch.
                        if (legal.isEmpty()) return
                        if (pick < 0 || legal.size < options.size) {
                            pick = i; options = legal
                            // One option is the fewest possible, because a cell with none has
                            // already returned.
                            if (options.size == 1) break
                        }
                    }
                }
                // No unknowns left, and the check above passed, so this is one complete solution.
                if (pick < 0) {
                    result.count++
                    if (result.first == null) result.first = values.toList()
                    return
                }
                for (option in options) {
                    values[pick] = option
                    backtrack(values)
                    if (result.count >= 2 || !result.exhausted) break
                }
                values[pick] = -1
            }
            backtrack(clues.toMutableList())
        } else {
            // With no clue 1 the search finds nothing and reports count 0 with exhausted true.
            val start = clues.indexOf(1)
            if (start >= 0) {
                val cells = size * size
                val limit = clues.max()
                // Neighbour lists are built once and take walls into account.
                val neighbors = List(cells) { a -> (0 until cells).filter { b -> adjacent(a, b) } }
                val used = hashSetOf(start)

                fun extend(path: MutableList<Int>, nextNumber: Int) {
                    if (aborted()) return
                    // A full-length route counts only if it met every number up to the highest.
                    if (path.size == cells) {
                        if (nextNumber == limit + 1) {
                            result.count++
                            if (result.first == null) result.first = path.toList()
                        }
                        return
                    }
                    // Every unused cell must still be reachable from the end of the path.
                    val reachable = mutableSetOf(path.last())
                    var index = 0
                    while (index < reachable.size) {
                        // mutableSetOf keeps insertion order, so walking by index works as a
                        // breadth-first queue over unused cells.
                        for (next in neighbors[reachable.elementAt(index)]) {
                            if (next !in used && reachable.add(next)) Unit
                        }
                        index++
                    }
                    // The reachable set holds the path end plus the unused cells: with 16 cells
                    // and 5 used it must hold 12.
                    if (reachable.size != cells - used.size + 1) return
                    for (next in neighbors[path.last()]) {
                        if (next in used) continue
                        val number = clues[next]
                        // A numbered cell must be the next number expected, and the highest number
                        // is allowed only as the final cell.
                        if (number > 0 && (number != nextNumber || (number == limit && path.size != cells - 1))) continue
                        used += next
                        path += next
                        extend(path, nextNumber + if (number > 0) 1 else 0)
                        // Undoes the step so path and used match again for the next neighbour.
                        path.removeAt(path.lastIndex)
                        used -= next
                        if (result.count >= 2 || !result.exhausted) break
                    }
                }

                // The start cell is number 1, so the next number expected is 2.
                extend(arrayListOf(start), 2)
            }
        }
        return result
    }

    fun toJson(): JSONObject = JSONObject()
        .put("kind", kind.id).put("size", size).put("seed", seed)
        .put("clues", JSONArray(clues))
        .put("solution", JSONArray(solution))
        .put("walls", JSONArray(walls.toList()))

    companion object {
        // A missing walls array reads as no walls.
        fun from(o: JSONObject) = LogicPuzzle(
            LogicKind.entries.first { it.id == o.getString("kind") },
            o.getInt("size"), o.getLong("seed"),
            fromInts(o.getJSONArray("clues")).toMutableList(),
            fromInts(o.getJSONArray("solution")),
            fromInts(o.optJSONArray("walls") ?: JSONArray()).toMutableSet()
        )

        private fun fromInts(array: JSONArray) = List(array.length()) { i -> array.getInt(i) }

        // Returns null for a size the kind does not allow, on cancellation, or when no clue set is
        // proved unique.
        fun generate(kind: LogicKind, size: Int, seed: Long, cancelled: () -> Boolean = { false }): LogicPuzzle? {
            if (size !in kind.sizes) return null
            val rng = SplitMix(seed)
            val cells = size * size
            val full = LogicPuzzle(kind, size, seed, MutableList(cells) { -1 })

            if (kind == LogicKind.PATH) {
                // A snake route across the rows, for example 0, 1, 2, 5, 4, 3, 6, 7, 8 at size 3,
                // is always a valid route to start from.
                val snake = (0 until size).flatMap { row ->
                    (0 until size).map { col -> row * size + if (row % 2 == 0) col else size - 1 - col }
                }
                var loop = snake
                // Each step may reverse the route, then joins its end to an earlier neighbouring
                // cell and reverses the part after that cell, so the result still visits every
                // cell once; walls are still empty here.
                repeat(cells * 40) {
                    if (cancelled()) return null
                    if (rng.bool()) loop = loop.reversed()
                    val end = loop.last()
                    val gates = (0 until loop.size - 2).filter { full.adjacent(end, loop[it]) }
                    if (gates.isNotEmpty()) {
                        val index = gates[rng.nextInt(gates.size)] + 1
                        loop = loop.subList(0, index) + loop.subList(index, loop.size).reversed()
                    }
                }
                full.solution = loop
                val loopEdges = loop.zipWithNext { a, b -> full.edge(a, b) }.toSet()
                for (i in 0 until cells) {
                    // Looks only at right and lower neighbours so that each pair is seen once; a
                    // route edge never gets a wall, so the answer stays valid.
                    for (n in intArrayOf(i + 1, i + size)) {
                        if (n < cells && full.adjacent(i, n) && full.edge(i, n) !in loopEdges &&
                            rng.nextInt(4) == 0) full.walls += full.edge(i, n)
                    }
                }

                // Positions along the route to number: both ends, then every max(2, cells / 4)
                // steps, so at 16 cells that gives 0, 4, 8, 12, 15.
                val numbered = sortedSetOf(0, cells - 1)
                var scan = cells / 4
                while (scan < cells - 1) { numbered += scan; scan += max(2, cells / 4) }
                // Position 0 is already numbered, so the final entry adds nothing new.
                val reveals = (1 until cells - 1).toMutableList().also { rng.shuffle(it) } + listOf(0)
                for (reveal in reveals) {
                    if (cancelled()) return null
                    full.clues = MutableList(cells) { -1 }
                    // Clues are numbered in route order, so clue k sits at the k-th numbered
                    // position.
                    numbered.forEachIndexed { order, i -> full.clues[loop[i]] = order + 1 }
                    val search = full.search(25_000, cancelled)
                    if (search.exhausted && search.count == 1) return full
                    // Not unique yet, so one more position along the route gets a number before
                    // retrying.
                    numbered += reveal
                }
                return null
            }

            // Candidate rows: half ones and no three equal cells in a row.
            val rows = (0 until (1 shl size)).map { mask -> (0 until size).map { b -> mask shr b and 1 } }
                .filterTo(ArrayList()) { row ->
                    row.sum() == size / 2 && (0 until size - 2).none { i ->
                        row[i] == row[i + 1] && row[i] == row[i + 2]
                    }
                }
            rng.shuffle(rows)
            val answer = MutableList(cells) { -1 }
            // Fills rows from the shuffled candidates and checks only the filled cells, since
            // unknown cells in lower rows never conflict.
            fun fill(row: Int): Boolean {
                if (cancelled()) return false
                if (row == size) return true
                for (pattern in rows.toMutableList().also { rng.shuffle(it) }) {
                    for (col in 0 until size) answer[row * size + col] = pattern[col]
                    if (full.binaryConflicts(answer).isEmpty() && fill(row + 1)) return true
                }
                // Clears the row so that failed attempts leave no values behind for earlier rows.
                for (col in 0 until size) answer[row * size + col] = -1
                return false
            }
            if (!fill(0)) return null
            full.solution = answer.toList()

            full.clues = answer.toMutableList()
            // Removes clues in random order and puts one back when its removal leaves several
            // solutions or the search cannot decide.
            for (i in full.clues.indices.toMutableList().also { rng.shuffle(it) }) {
                if (cancelled()) return null
                full.clues[i] = -1
                val search = full.search(12_000, cancelled)
                if (!search.exhausted || search.count != 1) full.clues[i] = answer[i]
            }
            return full
        }
    }
}
