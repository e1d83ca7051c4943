/*
 * Seeded pseudo-random generator: next advances state by a fixed step and mixes it with xor-shifts
 * and multiplies, and the other methods derive bounded ints, doubles, booleans and Fisher–Yates
 * shuffles from it, so one seed always replays the same sequence.
 */
package com.belsatra.stevesgames.core

import java.util.concurrent.ThreadLocalRandom

class SplitMix(var state: Long) {
    fun next(): Long {
        state += -0x61c8864680b583ebL
        var z = state
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        return z xor (z ushr 31)
    }

    fun nextInt(bound: Int): Int = Math.floorMod(next(), bound.toLong()).toInt()

    fun nextIntInRange(range: IntRange): Int = range.first + nextInt(range.last - range.first + 1)

    /**
     * The top 53 bits divided by 2^53 give a fraction in [0, 1), which is then scaled into
     * from..to.
     */
    fun nextDoubleInRange(from: Double, to: Double): Double =
        from + ((next() ushr 11) / 9007199254740992.0) * (to - from)

    fun bool(): Boolean = (next() and 1L) == 1L

    fun <T> shuffle(list: MutableList<T>) {
        for (index in list.lastIndex downTo 1) {
            val other = nextInt(index + 1)
            val value = list[index]
            list[index] = list[other]
            list[other] = value
        }
    }

    companion object {
        fun random(): SplitMix = SplitMix(ThreadLocalRandom.current().nextLong())
    }
}
