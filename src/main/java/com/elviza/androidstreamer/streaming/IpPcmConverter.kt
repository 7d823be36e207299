/*
 * Resamples by linear interpolation between consecutive input frames, copying mono into both
 * channels and applying the gain percent. seen counts input frames, and next holds the next output
 * position scaled by 48000. Both persist across convert calls, so one instance serves one
 * continuous stream.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.MAX_MICROPHONE_VOLUME_PERCENT
import com.elviza.androidstreamer.config.MIN_MICROPHONE_VOLUME_PERCENT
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
        val output = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN)
        repeat(samples.size / channels) {
            val current = seen++
            while (next <= current * 48_000) {
                val position = next - (current - 1) * 48_000
                val sign = if (current < 0) -1 else if (current == 0L) 0 else 1
                val remaining = if (sign == 0) 48_000L else 48_000 - position
                repeat(2) { channel ->
                    val source = channel.takeIf { channels != 1 } ?: 0
                    val sample = samples[it * channels + source]
                    val previousSample = if (sign == 0) sample.toInt() else previous[channel]
                    val value = previousSample + (sample - previousSample) * (48_000 - remaining) / 48_000
                    output.putShort((value * gain.coerceIn(MIN_MICROPHONE_VOLUME_PERCENT, MAX_MICROPHONE_VOLUME_PERCENT) / 100).coerceIn(-32768, 32767).toShort())
                }
                next += rate
            }
            repeat(2) { channel -> previous[channel] = samples[it * channels + (channel.takeIf { channels != 1 } ?: 0)].toInt() }
        }
        return output.array().copyOf(output.position())
    }
}
