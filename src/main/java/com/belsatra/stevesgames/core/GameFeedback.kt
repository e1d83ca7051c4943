package com.belsatra.stevesgames.core

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.belsatra.stevesgames.ui.Haptics
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Game sound and haptic cues. Each cue is synthesized once into a cached 16-bit PCM buffer and
 * replayed through short static AudioTracks; finished tracks are released on the next play and at
 * most five are kept at once. stop() releases them all.
 */
class GameFeedback {
    private val tracks = mutableListOf<AudioTrack>()
    private val cache = HashMap<Int, ShortArray>()

    /** effect: 0, 1 or 2 select the cue; effect 2 is the longer cue and gives a heavy haptic. */
    fun play(effect: Int, sound: Boolean = true, haptic: Boolean = false) {
        if (haptic) Haptics.impact(effect == 2)
        if (!sound) return
        // Finished tracks are released first, so the cap below counts only tracks that are still
        // playing.
        tracks.removeAll { if (it.playState != AudioTrack.PLAYSTATE_PLAYING) { it.release(); true } else false }
        // With five tracks playing, the new cue is dropped rather than queued.
        if (tracks.size >= 5) return
        val wave = cache.getOrPut(effect) { wave(effect) }
        try {
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(22050)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(wave.size * 2).setTransferMode(AudioTrack.MODE_STATIC).build()
            track.write(wave, 0, wave.size); track.setVolume(0.24f); track.play(); tracks += track
        } catch (e: Throwable) { return }
    }

    /** Stops and releases every playing track. */
    fun stop() {
        tracks.forEach { try { it.stop(); it.release() } catch (e: Throwable) {} }
        tracks.clear()
    }

    // Deterministic PCM for one cue (0 = descending tone, 1 = low buzz with noise, other = rising arpeggio).
    private fun wave(effect: Int): ShortArray {
        val rate = 22050
        // Effect 2 runs 11025 samples (0.5 s); the others run 4410 samples (0.2 s).
        val total = if (effect == 2) rate / 2 else rate / 5
        // The fixed seed gives identical noise on every synthesis, so caching each effect's buffer
        // loses nothing.
        val r = SplitMix(94)
        var phase = 0.0
        return ShortArray(total) { i ->
            val t = i.toDouble() / total
            // The sine ramp reaches full level after the first 1/30 of the cue.
            val attack = sin(min(1.0, t * 30) * PI / 2)
            val decay = (1.0 - t).pow(2)
            val freq = when (effect) {
                0 -> 750 - 550 * t                                      // descending tone
                1 -> 90 + 180 * (1 - t)                                  // descending buzz
                else -> listOf(523.25, 659.25, 783.99)[min(2, (t * 3).toInt())]  // rising arpeggio
            }
            // Phase is accumulated, so a changing frequency does not jump the waveform.
            phase += 2 * PI * freq / rate
            // Noise lies in [-1.0, 0.999].
            val noise = (r.next() ushr 1) % 2000 / 1000.0 - 1
            (((sin(phase) * if (effect == 1) 0.4 else 0.8) + if (effect == 1) noise * 0.5 else 0.0) * attack * decay * 26000).coerceIn(-32000.0, 32000.0).toInt().toShort()
        }
    }
}
