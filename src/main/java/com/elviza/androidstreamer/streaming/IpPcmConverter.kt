package com.elviza.androidstreamer.streaming

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Converts decoded camera PCM to 48 kHz stereo signed 16-bit, applying the gain. */
internal class IpPcmConverter(private val rate: Int, private val channels: Int, private val gain: Int) {
    private var seen = 0L
    private var next = 0L
    private val previous = IntArray(2)
    init { require(rate in 8000..192000 && channels in 1..2) }

    fun convert(samples: ShortArray): ByteArray {
        require(samples.size <= 256 && samples.size % channels == 0)
        // At most 128 input frames. At 8 kHz each yields 6 output frames, so 768 × 4 bytes fits in
        // 8192.
        val output = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples.size / channels) {
            val current = seen++
            while (next <= current * 48_000) {
                val position = next - (current - 1) * 48_000
                val ratio = if (current < 0) -1 else if (current == 0L) 0 else 1
                val denominator = if (ratio == 0) 48_000L else 48_000 - position
                repeat(2) { channel ->
                    val source = channel.takeIf { channels != 1 } ?: 0
                    val sample = samples[it * channels + source]
                    // The first frame has no predecessor, so it is emitted unblended.
                    val left = if (ratio == 0) sample.toInt() else previous[channel]
                    val value = left + (sample - left) * (48_000 - denominator) / 48_000
                    output.putShort((value * gain.coerceIn(0, 200) / 100).coerceIn(-32768, 32767).toShort())
                }
                next += rate
            }
            // Mono input is copied to both output channels, and the last frame is kept for
            // interpolating the next call.
            repeat(2) { channel -> previous[channel] = samples[it * channels + (channel.takeIf { channels != 1 } ?: 0)].toInt() }
        }
        return output.array().copyOf(output.position())
    }
}
