package com.belsatra.stevesgames.games

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun runBoardVerification(
    board: SokobanBoard,
    verifying: MutableState<Boolean>,
    job: MutableState<Job?>,
    draft: MutableState<SokobanLevel>,
    status: MutableState<String>
) {
    // Runs off the main thread. The lambda reports coroutine cancellation so cancelling the job
    // stops the search. The 12-second limit bounds it.
    val result = withContext(Dispatchers.Default) { SokobanSolver.solve(board, board.initial, timeLimitSeconds = 12.0) { !isActive } }
    verifying.value = false
    job.value = null
    when (result.status) {
        SearchResult.Status.SOLVED -> {
            // Only a solved search stores a solution, saved as one code per move.
            draft.value = draft.value.copy(solution = result.path.joinToString("") { it.code }, pushes = result.pushes, visited = result.visited)
            status.value = "Verified! Solvable in ${result.pushes} pushes. Ready to play."
        }
        SearchResult.Status.IMPOSSIBLE -> status.value = "No solution. Try moving walls, crates or goals, then verify again."
        SearchResult.Status.LIMIT -> status.value = "Search limit reached. This design is unverified, not proven impossible. You can still play-test it."
        SearchResult.Status.CANCELLED -> status.value = "Verification cancelled. Your design is unchanged."
    }
}
