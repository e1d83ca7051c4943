/*
 * Runs one Sokoban session as Compose-observable state, and persists the live run, per-level
 * records and custom levels under keys tied to `playScope`. On construction it restores records
 * and customs, then either takes the given level or rebuilds the saved run if it passes a
 * placement check. `move`, `undo`, `redo` and `load` replace `position` with whole `SPos`
 * snapshots and then call `save`. Hints run in a coroutine that is tagged with `revision`, so any
 * cancel or move discards its result. `finish` writes the record and a ledger event at most once
 * per run, guarded by `reported`.
 */
package com.belsatra.stevesgames.games

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.belsatra.stevesgames.core.GamesAccount
import com.belsatra.stevesgames.core.GamesLedger
import com.belsatra.stevesgames.core.SteveStore

import java.util.UUID

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

class SokobanGame(
    private val scope: CoroutineScope,
    initial: SokobanLevel? = null
) {
    /**
     * Captured once at construction and used as the owner for every load and save, so a later
     * account switch does not redirect this session's storage.
     */
    val playScope = GamesAccount.scope
    /**
     * Falls back to a built-in one-row level when the campaign list is empty. `board` and
     * `position` read this value during initialisation, so it must stay declared first.
     */
    var level by mutableStateOf(
        (SokobanLevel.campaign.firstOrNull() ?: SokobanLevel(
            "tutorial", 1, "First Push", "First Shift",
            listOf("#####", "#@\$.#", "#####"), "R", 1, 1
        ))
    ); private set
    var board by mutableStateOf(SokobanBoard(level.rows)); private set
    var position by mutableStateOf(board.initial); private set
    var records by mutableStateOf<Map<String, SokobanRecord>>(emptyMap()); private set
    var customs by mutableStateOf<List<SokobanLevel>>(emptyList()); private set
    var hintPath by mutableStateOf<List<Dir>>(emptyList()); private set
    var searching by mutableStateOf(false); private set
    var message by mutableStateOf("Push every crate onto a glowing goal."); private set
    var hints by mutableIntStateOf(0); private set
    var undos by mutableIntStateOf(0); private set
    /**
     * Holds full position snapshots rather than directions, so undo and redo need no replay.
     */
    var undoStack by mutableStateOf<List<SPos>>(emptyList()); private set
    var redoStack by mutableStateOf<List<SPos>>(emptyList()); private set
    private var search: Job? = null
    /**
     * Every `cancelSearch` replaces this token. A finished search applies its result only if the
     * token it captured is still current.
     */
    private var revision = UUID.randomUUID()
    /**
     * Sent with the completion event. It is regenerated on `load` and restored from the saved run,
     * so a resumed run keeps the same id.
     */
    private var eventID = UUID.randomUUID().toString()
    private var reported = false

    init {
        SteveStore.loadJson(RECORDS, playScope)?.let { root ->
            records = root.keys().asSequence().associateWith {
                val entry = root.getJSONObject(it)
                SokobanRecord(entry.getInt("stars"), entry.getInt("moves"), entry.getInt("pushes"))
            }
        }
        SteveStore.loadJson(CUSTOMS, playScope)?.let { root ->
            customs = root.optJSONArray("levels")?.let { array ->
                (0 until array.length()).map { SokobanLevel.from(array.getJSONObject(it)) }
            } ?: emptyList()
        }
        if (initial != null) {
            level = initial
            board = SokobanBoard(initial.rows)
            position = board.initial
        } else runCatching {
            val root = SteveStore.loadJson(RUN, playScope) ?: return@runCatching
            val loadedLevel = SokobanLevel.from(root.getJSONObject("level"))
            val loadedBoard = SokobanBoard(loadedLevel.rows)
            val loadedPosition = SPos.from(root.getJSONObject("position"))
            // The saved position is accepted only if the player stands on floor, there is one box
            // per goal, every box is on floor, and no box shares the player's square.
            val placementValid = loadedBoard.floor.contains(loadedPosition.player) &&
                loadedPosition.boxes.size == loadedBoard.goals.size &&
                loadedBoard.floor.containsAll(loadedPosition.boxes) &&
                !loadedPosition.boxes.contains(loadedPosition.player)
            if (!placementValid) return@runCatching
            level = loadedLevel
            board = loadedBoard
            position = loadedPosition
            undoStack = root.getJSONArray("undo").let { values ->
                (0 until values.length()).map { SPos.from(values.getJSONObject(it)) }
            }
            redoStack = root.getJSONArray("redo").let { values ->
                (0 until values.length()).map { SPos.from(values.getJSONObject(it)) }
            }
            hints = root.getInt("hints")
            undos = root.getInt("undos")
            eventID = root.getString("eventID")
            reported = root.getBoolean("reported")
            // `complete` is evaluated against the just-restored board and position.
            message = if (complete) "Warehouse cleared!" else "Your warehouse is right where you left it."
        }
    }

    val complete get() = board.won(position)
    val deadlocked get() = !complete && board.deadlocked(position)
    val goalsFilled get() = position.boxes.count(board.goals::contains)
    /**
     * Any hint caps the result at 1. Otherwise, with `optimalPushes` 12, finishing in 12 pushes
     * gives 3 and 13 gives 2. An `optimalPushes` of 0 never yields 3.
     */
    val stars get() = when {
        hints > 0 -> 1
        level.optimalPushes > 0 && position.pushes <= level.optimalPushes -> 3
        else -> 2
    }
    val nextLevel get() = if (level.isCustom) null else
        SokobanLevel.campaign.firstOrNull { it.number == level.number + 1 }

    /**
     * Custom levels use only the saved record. Campaign levels also consult the ledger masks,
     * which split level bits into 30-bit chunks: level 45 gives index 44, key suffix 1 and bit `1
     * shl 14`.
     */
    fun starsFor(candidate: SokobanLevel): Int {
        val saved = records[candidate.id]?.stars ?: 0
        if (candidate.isCustom) return saved
        val index = candidate.number - 1
        val bit = 1L shl (index % 30)
        // If the active account has changed since construction, the ledger is read from this
        // session's own store instead.
        val metrics = if (GamesAccount.scope == playScope) GamesAccount.metrics("sokoban")
            else SteveStore.loadJson("stats.ledger.v1", playScope)
                ?.let(GamesLedger::from)
                ?.displayed("sokoban") ?: emptyMap()
        fun has(prefix: String) = (metrics[prefix + index / 30]?.toLong() ?: 0) and bit != 0L
        // Checks the strongest mask first, and `maxOf` keeps a higher locally saved star count.
        return when {
            has("perfectMask") -> maxOf(saved, 3)
            has("unassistedMask") -> maxOf(saved, 2)
            has("solvedMask") -> maxOf(saved, 1)
            else -> saved
        }
    }
    /**
     * Calls `starsFor` for each campaign level, so the metrics lookup repeats per level.
     */
    val solvedCount get() = SokobanLevel.campaign.count { starsFor(it) > 0 }
    val lesson get() = when (level.number) {
        in 1..10 -> "Push, never pull. Leave room to stand behind a crate."
        in 11..30 -> "A crate in a corner cannot escape. Plan its route first."
        in 31..60 -> "Keep passageways open. The nearest goal may not be the first."
        else -> "Think backwards from the goals. Sometimes progress needs a detour."
    }

    fun load(candidate: SokobanLevel) {
        // If the rows fail to build a board, the call returns before any state is touched.
        val nextBoard = runCatching { SokobanBoard(candidate.rows) }.getOrNull() ?: return
        cancelSearch()
        level = candidate
        board = nextBoard
        position = nextBoard.initial
        undoStack = emptyList(); redoStack = emptyList()
        hints = 0; undos = 0; reported = false
        eventID = UUID.randomUUID().toString()
        message = if (candidate.isCustom) "Your design. Your challenge." else lesson
        save()
    }

    /**
     * Returns false when the level is already cleared or the step is blocked. Otherwise it
     * snapshots the old position, clears redo, and persists.
     */
    fun move(direction: Dir): Boolean {
        if (complete) return false
        val next = board.moved(position, direction) ?: return false
        cancelSearch()
        // Keeps only the newest 10,000 snapshots, dropping the oldest.
        undoStack = (undoStack + position).takeLast(10_000)
        redoStack = emptyList()
        position = next
        if (complete) finish() else message = if (deadlocked) "That crate is trapped. Undo is your friend." else lesson
        save()
        return true
    }

    fun walk(square: Int) {
        val direction = Dir.entries.firstOrNull { board.neighbor(position.player, it) == square }
        if (direction != null) { move(direction); return }
        if (complete) return
        // A non-adjacent target is walked using the directions that `reachable` lists for it. A
        // square absent from that map does nothing.
        board.reachable(position.player, position.boxes)[square]?.forEach(::move)
    }

    /**
     * Does not reset `reported`, so clearing the level again after undoing records nothing new.
     */
    fun undo() {
        val previous = undoStack.lastOrNull() ?: return
        cancelSearch()
        redoStack = redoStack + position
        undoStack = undoStack.dropLast(1)
        position = previous
        undos++
        message = "One step back. A new possibility."
        save()
    }

    fun redo() {
        val next = redoStack.lastOrNull() ?: return
        cancelSearch()
        undoStack = undoStack + position
        redoStack = redoStack.dropLast(1)
        position = next
        // `finish` runs again on re-completion, but `reported` stops a second record.
        if (complete) finish()
        save()
    }

    fun restart() = load(level)

    /**
     * Swapping `revision` invalidates a search even if its cancellation has not yet taken effect.
     */
    fun cancelSearch() {
        if (searching) message = lesson
        search?.cancel(); search = null
        revision = UUID.randomUUID()
        searching = false; hintPath = emptyList()
    }

    fun requestHint() {
        // A hint that is already shown or already pending blocks a new request.
        if (complete || searching || hintPath.isNotEmpty()) return
        cancelSearch()
        val capturedRevision = revision
        val capturedPosition = position
        val capturedBoard = board
        searching = true
        message = "Finding a safe next push…"

        // Replays the level's stored solution from the start. If the current position matches the
        // state reached before step i, the solution from step i onward is reused. Blocked steps
        // leave the replay state unchanged, and unparseable letters are skipped.
        val cachedPath = run {
            var current = board.initial
            level.solution.mapNotNull(Dir::from).forEachIndexed { index, direction ->
                if (current.player == position.player && current.boxes == position.boxes) {
                    return@run level.solution.mapNotNull(Dir::from).drop(index)
                }
                board.moved(current, direction)?.let { current = it }
            }
            null
        }

        search = scope.launch {
            val result = cachedPath?.takeIf { it.isNotEmpty() }
                ?.let { SearchResult(SearchResult.Status.SOLVED, it) }
                ?: withContext(Dispatchers.Default) {
                    // `isActive` belongs to the `withContext` coroutine, so cancelling `search`
                    // stops the solver.
                    SokobanSolver.solve(capturedBoard, capturedPosition) { !isActive }
                }
            // A result that finishes after any move, load or cancel is discarded here.
            if (revision != capturedRevision) return@launch
            searching = false
            search = null
            when (result.status) {
                SearchResult.Status.SOLVED -> {
                    var preview = capturedPosition
                    val safe = mutableListOf<Dir>()
                    // Cuts the path just after its first push. Given R, R, U (push), L, the hint
                    // is R, R, U.
                    for (candidate in result.path) {
                        val next = capturedBoard.moved(preview, candidate) ?: break
                        safe += candidate
                        // A hint reveals the route only up to and including the next push.
                        if (next.pushes > preview.pushes) break
                        preview = next
                    }
                    hintPath = safe
                    // An empty path does not count as a hint. A counted hint limits this run to
                    // one star.
                    if (safe.isNotEmpty()) {
                        hints++
                        message = "Next push: ${safe.last().label.lowercase()}. Follow the glowing route, or tap Play Hint."
                        save()
                    }
                }
                SearchResult.Status.IMPOSSIBLE ->
                    message = "No solution from here. Undo a few pushes or restart."
                SearchResult.Status.LIMIT ->
                    message = "This position needs a deeper search. No dead end proven—try undoing or planning another route."
                SearchResult.Status.CANCELLED ->
                    message = lesson
            }
        }
    }

    /**
     * `forEach` walks the list captured at the call. `move` clearing `hintPath` therefore does not
     * stop the loop.
     */
    fun playHint() { hintPath.forEach(::move) }

    val hintSquares: Set<Int> get() {
        var current = position
        val result = mutableSetOf<Int>()
        hintPath.forEach { direction ->
            val next = board.moved(current, direction) ?: return@forEach
            result += next.player
            current = next
        }
        return result
    }

    /**
     * Each record field keeps its own best value. An earlier 40 moves and 10 pushes followed by 35
     * moves and 12 pushes stores 35 and 10.
     */
    private fun finish() {
        message = "Warehouse cleared!"
        if (reported) return
        reported = true
        val current = records[level.id]
        records = records + (level.id to SokobanRecord(
            maxOf(current?.stars ?: 0, stars),
            min(current?.moves ?: position.moves, position.moves),
            min(current?.pushes ?: position.pushes, position.pushes)
        ))
        SteveStore.saveJson(JSONObject().also { root ->
            records.forEach { (id, record) ->
                root.put(id, JSONObject().put("stars", record.stars).put("moves", record.moves).put("pushes", record.pushes))
            }
        }, RECORDS, playScope)

        // Every solve contributes these counters. The mask entries below carry the level's bit as
        // a double, which holds values up to `2^29` exactly.
        val counts = hashMapOf<String, Double>(
            "puzzlesSolved" to 1.0,
            "campaignSolves" to if (level.isCustom) 0.0 else 1.0,
            "customSolves" to if (!level.isCustom) 0.0 else 1.0,
            "totalMoves" to position.moves.toDouble(),
            "totalPushes" to position.pushes.toDouble(),
            "totalHints" to hints.toDouble(),
            "totalUndos" to undos.toDouble()
        )
        if (!level.isCustom) {
            val index = level.number - 1
            val bit = (1L shl (index % 30)).toDouble()
            counts["highestLevel"] = level.number.toDouble()
            counts["solvedMask${index / 30}"] = bit
            if (hints == 0) counts["unassistedMask${index / 30}"] = bit
            if (stars == 3) counts["perfectMask${index / 30}"] = bit
        }
        GamesAccount.record("sokoban", "puzzle-completed", counts,
            eventId = eventID, owner = playScope)
    }

    /**
     * Replacing a custom level whose rows changed drops its record, since that record no longer
     * describes the layout. An unknown id is appended.
     */
    fun saveCustom(draft: SokobanLevel) {
        val index = customs.indexOfFirst { it.id == draft.id }
        customs = if (index >= 0) {
            if (customs[index].rows != draft.rows) records = records - draft.id
            customs.toMutableList().also { it[index] = draft }
        } else customs + draft
        SteveStore.saveJson(JSONObject().put("levels", JSONArray(customs.map(SokobanLevel::toJson))), CUSTOMS, playScope)
        SteveStore.saveJson(JSONObject().also { root ->
            records.forEach { (id, record) -> root.put(id, JSONObject().put("stars", record.stars).put("moves", record.moves).put("pushes", record.pushes)) }
        }, RECORDS, playScope)
    }

    /**
     * Writes the snapshot that `init` reads back, so the key names here must match those used
     * there.
     */
    fun save() {
        SteveStore.saveJson(JSONObject()
            .put("level", level.toJson())
            .put("position", position.toJson())
            .put("undo", JSONArray(undoStack.map(SPos::toJson)))
            .put("redo", JSONArray(redoStack.map(SPos::toJson)))
            .put("hints", hints).put("undos", undos)
            .put("eventID", eventID).put("reported", reported), RUN, playScope)
    }

    /**
     * Storage keys, each shared between the save paths and the `init` restore.
     */
    companion object {
        const val RUN = "sokoban.run.v1"
        const val RECORDS = "sokoban.records.v1"
        const val CUSTOMS = "sokoban.customs.v1"
    }
}
