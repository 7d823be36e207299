package com.elviza.androidstreamer.streaming

import kotlin.math.abs

/** Level checks on little-endian 16-bit PCM buffers. */
object PcmSignal {

    /**
     * True when any 16-bit sample within the first [size] bytes of [pcm] is non-zero.
     */
    fun hasSignal(pcm: ByteArray, size: Int = pcm.size): Boolean {
        val limit = size.coerceIn(0, pcm.size)
        var index = 0
        // A trailing odd byte is skipped, since a sample needs both bytes.
        while (index + 1 < limit) {
            if (pcm[index] != 0.toByte() || pcm[index + 1] != 0.toByte()) return true
            index += 2
        }
        return false
    }

    /** Rough peak level of [pcm], as 0-100. */
    fun peakPercent(pcm: ByteArray, size: Int = pcm.size): Int {
        val limit = size.coerceIn(0, pcm.size)
        var peak = 0
        var index = 0
        while (index + 1 < limit) {
            // Low byte first, high byte second; for example, 0x00,0x80 becomes -32768.
            val sample = (pcm[index].toInt() and 0xFF) or (pcm[index + 1].toInt() shl 8)
            peak = maxOf(peak, abs(sample.toShort().toInt()))
            index += 2
        }
        // A peak of 32768 (from -32768) maps to exactly 100, and 16384 maps to 50.
        return ((peak * 100L) / 32768L).toInt().coerceIn(0, 100)
    }
}
