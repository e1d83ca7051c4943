/*
 * Bundles a search status with an optional path, push count and visited count.
 */
package com.belsatra.stevesgames.games

class SearchResult(val status: Status, val path: List<Dir> = emptyList(), val pushes: Int = 0, val visited: Int = 0) {
    enum class Status { SOLVED, IMPOSSIBLE, LIMIT, CANCELLED }
}
