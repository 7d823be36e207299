/*
 * Trims a block to at most 8192 bytes and to whole frames, then scales each little-endian sample
 * by the clamped volume, saturating at 16 bits.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.MAX_MICROPHONE_VOLUME_PERCENT
import com.elviza.androidstreamer.config.MIN_MICROPHONE_VOLUME_PERCENT

/** Copies a 16-bit PCM block, scaled by a volume percentage. */
internal object LiveAudioPcm {
    fun scaled(input: ByteArray, count: Int, channels: Int, volumePercent: Int): ByteArray {
        require(channels in 1..2)
        val bytes = count.coerceIn(0, minOf(input.size, 8192))
        // For example, a count of 1001 in stereo keeps 1000 bytes, and a negative count yields an
        // empty copy.
        val usable = bytes - bytes % (2 * channels)
        val copy = input.copyOf(usable)
        val gain = volumePercent.coerceIn(MIN_MICROPHONE_VOLUME_PERCENT, MAX_MICROPHONE_VOLUME_PERCENT)
        // At 100% the trimmed copy is returned unscaled.
        if (gain != 100) repeat(usable / 2) { index ->
            val position = index * 2
            val sample = (copy[position].toInt() and 0xff) or (copy[position + 1].toInt() shl 8)
            val scaled = (sample.toShort().toInt() * gain / 100).coerceIn(-32768, 32767)
            copy[position] = scaled.toByte()
            copy[position + 1] = (scaled shr 8).toByte()
        }
        return copy
    }
}
