/*
 * Plays short one-shot vibrations with fixed durations and amplitudes, and skips them when the
 * stored "haptics" setting is off. Any failure is swallowed silently.
 */
package com.belsatra.stevesgames.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.belsatra.stevesgames.core.SteveStore

object Haptics {
    /**
     * The vibrator is looked up again on every buzz. API 31+ uses VibratorManager's default
     * vibrator, older versions use the deprecated service, and any exception becomes null.
     */
    private fun vibrator(): Vibrator? = runCatching {
        val context = SteveStore.appContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }.getOrNull()

    private val enabled: Boolean get() = SteveStore.getBool("haptics", true)

    private fun buzz(ms: Long, amp: Int) {
        if (!enabled) return
        runCatching { vibrator()?.vibrate(VibrationEffect.createOneShot(ms, amp)) }
    }

    fun selection() = buzz(12, 60)
    /**
     * A strong impact is 30 ms at amplitude 160, otherwise it is 18 ms at 90.
     */
    fun impact(strong: Boolean = false) = buzz(if (strong) 30 else 18, if (strong) 160 else 90)
    fun success() = buzz(45, 180)
}
