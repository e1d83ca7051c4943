package com.belsatra.stevesgames.games

import com.belsatra.stevesgames.core.SplitMix
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Queens / "Crowns" puzzle generator + solver.
 *
 * N×N grid partitioned into N color regions. Place exactly one crown (queen)
 * in every row and column, one per region, and no two crowns in orthogonally
 * or diagonally adjacent cells.
 *
 * Puzzles are *generated* and checked for a unique solution
 * (deterministic per seed).
 */
class CrownsPuzzle(
    val size: Int,
    val seed: Long,
    val regions: List<Int>,   // size*size, region id per cell
    val solution: List<Int>,  // crown column per row
) {

    /** Cells involved in any constraint violation.
     *  Checks row / column / region duplicates and KING adjacency only. */
    fun conflicts(cells: Set<Int>): Set<Int> {
        val bad = HashSet<Int>()
        val list = cells.toList()
        for (i in list.indices) {
            for (j in i + 1 until list.size) {
                val a = list[i]; val b = list[j]
                val ra = a / size; val ca = a % size
                val rb = b / size; val cb = b % size
                // Covers same row, column, region, or any of the eight surrounding cells; both
                // cells of a clashing pair are reported.
                val same = ra == rb || ca == cb || regions[a] == regions[b] ||
                    (abs(ra - rb) <= 1 && abs(ca - cb) <= 1)
                if (same) { bad.add(a); bad.add(b) }
            }
        }
        return bad
    }

    /** True when `cells` holds [size] crowns and none of them conflict. */
    fun solved(cells: Set<Int>): Boolean =
        cells.size == size && conflicts(cells).isEmpty()

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("size", size)
        .put("seed", seed)
        .put("regions", JSONArray(regions))
        .put("solution", JSONArray(solution))

    companion object {
        @Throws(JSONException::class)
        fun from(o: JSONObject): CrownsPuzzle {
            val size = o.getInt("size")
            val seed = o.getLong("seed")
            val oRegs = o.getJSONArray("regions")
            val regs = (0 until oRegs.length()).map { oRegs.getInt(it) }
            val oSol = o.getJSONArray("solution")
            val sol = (0 until oSol.length()).map { oSol.getInt(it) }
            return CrownsPuzzle(size, seed, regs, sol)
        }

        /** Every solution (columns per row) for size `n`, capped at [limit].
         *  Permutation never collides row/col; the region check extra-prunes. */
        fun solutions(n: Int, regions: List<Int>, limit: Int = 2): List<List<Int>> {
            // Region ids and columns are tracked as bits of an Int, so n up to 10 keeps every
            // shift well inside 32 bits.
            if (n !in 6..10 || regions.size != n * n) return emptyList()
            // An id outside 0 until n would set a bit no other region uses and slip past the
            // one-crown-per-region rule.
            for (r in regions) if (r !in 0 until n) return emptyList()
            val out = ArrayList<List<Int>>()
            fun search(row: Int, cols: ArrayList<Int>, colMask: Int, regMask: Int) {
                // With the default limit of 2 the search stops as soon as a second solution proves
                // the map ambiguous.
                if (out.size >= limit) return
                if (row == n) { out.add(ArrayList(cols)); return }
                for (col in 0 until n) {
                    val reg = regions[row * n + col]
                    if (colMask and (1 shl col) != 0) continue
                    if (regMask and (1 shl reg) != 0) continue
                    // Only the previous row needs checking: with one crown per row, diagonal
                    // contact is only possible between consecutive rows, and same-column contact
                    // is already excluded by colMask.
                    if (cols.isNotEmpty() && abs(cols.last() - col) <= 1) continue
                    cols.add(col)
                    search(row + 1, cols, colMask or (1 shl col), regMask or (1 shl reg))
                    cols.removeAt(cols.size - 1)
                }
            }
            search(0, ArrayList(), 0, 0)
            return out
        }

        /**
         * Generate a unique-solution puzzle deterministically from [seed].
         *
         * Strategy:
         *  1. Build a random valid non-touching solution A.
         *  2. Carve the grid into N connected regions: the N cells of A are
         *     the seed cells (one per region), then grow each region by
         *     randomly absorbing adjacent unassigned cells. This yields N
         *     connected, disjoint regions covering all cells — i.e. a real
         *     Queens color map.
         *  3. Every region contains one cell of A by construction (each seed
         *     is in its region); maps with a region of fewer than 2 cells
         *     are rejected.
         *  4. Verify uniqueness via [solutions]; try another map if more
         *     than one solution exists.
         */
        fun generate(
            n: Int,
            seed: Long,
            cancelled: () -> Boolean = { false },
        ): CrownsPuzzle? {
            if (n !in 6..10) return null
            val rng = SplitMix(seed)

            repeat(500) {
                if (cancelled()) return null

                // 1. Random valid non-touching solution A (perm p[row] = col,
                //    no two adjacent rows within 1 col).
                val p = run {
                    while (true) {
                        val cols = (0 until n).toMutableList().also { rng.shuffle(it) }
                        // Consecutive rows must differ by at least 2 columns; distinct columns
                        // come from the shuffle itself.
                        val ok = (1 until n).all { abs(cols[it] - cols[it - 1]) > 1 }
                        if (ok) return@run cols
                    }
                    error("unreachable")
                }

                // 2. Grow n connected regions from the n cells of A.
                val regions = MutableList(n * n) { -1 }
                for (r in 0 until n) regions[r * n + p[r]] = r
                var unassigned = n * n - n
                // per-region growth weight
                val sizeCap = (0 until n).map { rng.nextIntInRange(1..9) }

                while (unassigned > 0) {
                    // list of (cell, region) growth candidates weighted for variety
                    val candidates = ArrayList<IntArray>()
                    for (i in regions.indices) {
                        if (regions[i] < 0) continue
                        val col = i % n
                        // Left and right are guarded by column so they never wrap onto the next
                        // row; up and down are bounds-checked below.
                        val nbs = intArrayOf(
                            if (col > 0) i - 1 else -1,
                            if (col < n - 1) i + 1 else -1,
                            i - n,
                            i + n,
                        )
                        for (nb in nbs) {
                            if (nb < 0 || nb >= n * n) continue
                            if (regions[nb] >= 0) continue
                            val w = sizeCap[regions[i]]
                            // A region of weight w adds w entries per free neighbour edge, so a
                            // weight-9 region is nine times as likely as a weight-1 region to
                            // claim a given shared cell.
                            repeat(w) { candidates.add(intArrayOf(nb, regions[i])) }
                        }
                    }
                    // Not empty while cells remain unassigned: the grid is connected, so some free
                    // cell borders an assigned one.
                    val (cell, reg) = candidates[rng.nextInt(candidates.size)]
                    regions[cell] = reg
                    unassigned--
                }

                // reject if any region is degenerate / too thin to be a real color
                if (!(0 until n).all { r -> regions.count { it == r } >= 2 }) return@repeat

                // 3. A is valid under this partition by construction (row/col
                //    perm, no adjacent, and each cell's region is unique among
                //    them) — check uniqueness.
                val sols = solutions(n, regions)

                // 4. Unique → done.
                if (sols.size == 1) {
                    // p is valid under this map because each region holds exactly one of its
                    // cells, so the single solution found is p.
                    return CrownsPuzzle(n, seed, regions, sols[0])
                }
            }

            // Fallback: start from a map where each cell of a known solution is
            // its own region and every other cell is in region 0, then move
            // cells between neighbouring regions while the solution stays unique.
            repeat(40) {
                if (cancelled()) return null
                val p = run {
                    while (true) {
                        val cols = (0 until n).toMutableList().also { rng.shuffle(it) }
                        val ok = (1 until n).all { abs(cols[it] - cols[it - 1]) > 1 }
                        if (ok) return@run cols
                    }
                    error("unreachable")
                }
                val aSet = p.indices.map { r -> r * n + p[r] }.toSet()
                // Region 0 also contains row 0's solution cell, overwritten with 0 below.
                val regions = MutableList(n * n) { 0 }
                for (r in 0 until n) regions[r * n + p[r]] = r
                var current: List<Int> = regions
                // Region 0 holds every non-solution cell and can be split by the other rows'
                // solution cells.
                if (!connected(n, 0, current)) return@repeat
                // local search for uniqueness: move single cells into a
                // neighbouring region, keeping the source region connected and
                // the solution unique.
                repeat(1600) {
                    // Cancellation is polled every 50 steps because each step may run a full
                    // solution search.
                    if (it % 50 == 0 && cancelled()) return null
                    // recount region cell counts; never drop a region to < 2
                    val counts = (0 until n).map { r -> current.count { it == r } }
                    val candidate = rng.nextInt(n * n)
                    // Solution cells never change region, so each region keeps exactly one cell of
                    // p and p stays a valid answer.
                    if (candidate in aSet) return@repeat
                    // only move a cell to an adjacent cell's region
                    val nbs = adjacent(n, candidate)
                    val target = current[nbs[rng.nextInt(nbs.size)]]
                    val src = current[candidate]
                    if (target == src) return@repeat
                    // Moves go only from a region with more than 2 cells to a strictly smaller
                    // one, e.g. 5 into 4 is allowed but 5 into 5 is not, so no region drops below
                    // 2.
                    if (counts[src] <= 2 || counts[target] >= counts[src]) return@repeat
                    val trial = current.toMutableList().apply { this[candidate] = target }
                    // Only the source can split; the target gains a cell orthogonally next to one
                    // of its own cells and stays connected.
                    if (!connected(n, src, trial)) return@repeat
                    // A move is kept only when the trial map has exactly one solution.
                    if (solutions(n, trial).size == 1) current = trial
                }
                if (!(0 until n).all { r -> current.count { it == r } >= 2 }) return@repeat
                return CrownsPuzzle(n, seed, current, p)
            }
            return null
        }

        // Orthogonal neighbours only; column checks stop left and right from wrapping across rows.
        private fun adjacent(n: Int, i: Int): List<Int> {
            val col = i % n
            return listOf(
                if (col > 0) i - 1 else -1,
                if (col < n - 1) i + 1 else -1,
                i - n,
                i + n,
            ).filter { it in 0 until n * n }
        }

        /** True when all cells of [region] form one orthogonally connected blob
         *  (after hypothetically assigning cell → region in [regions]). */
        private fun connected(n: Int, region: Int, regions: List<Int>): Boolean {
            val cells = regions.indices.filter { regions[it] == region }.toSet()
            // An empty region counts as not connected.
            if (cells.isEmpty()) return false
            val seen = hashSetOf(cells.first())
            val stack = arrayListOf(cells.first())
            while (stack.isNotEmpty()) {
                val c = stack.removeAt(stack.size - 1)
                for (nb in adjacent(n, c)) if (nb in cells && seen.add(nb)) stack.add(nb)
            }
            return seen.size == cells.size
        }
    }
}
