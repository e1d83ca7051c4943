package com.belsatra.stevesgames.core

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs

/**
 * Money helpers for the games. Amounts are integer cents.
 */
object GameMoney {
    /** Preset bet amounts in cents. */
    val bets = listOf(5, 25, 100, 500, 1_000, 5_000, 10_000, 100_000)

    /**
     * Formats integer cents as a dollar string with en-US thousands separators; the two-digit
     * cents part is shown only when it is nonzero. Negatives are prefixed with a true minus sign
     * (−); with [signed], positives are prefixed with "+".
     */
    fun format(cents: Int, signed: Boolean = false): String {
        val magnitude = abs(cents)
        val whole = NumberFormat.getIntegerInstance(Locale.US).format(magnitude / 100)
        // Example: -123456 gives "−$1,234.56"; 500 with signed gives "+$5". The % test also works
        // for negatives, since -150 % 100 is -50.
        val body = if (cents % 100 == 0) "\$" + whole else "\$" + whole + "." + (magnitude % 100).toString().padStart(2, '0')
        return if (cents < 0) "\u2212" + body else if (signed && cents > 0) "+" + body else body
    }
}
