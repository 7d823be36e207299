/*
 * Converts interleaved 16-bit PCM between 32, 44.1 and 48 kHz inputs and 44.1 or 48 kHz outputs,
 * and between mono and stereo. Each call to convert takes one block and returns little-endian
 * output bytes. The instance carries its resampling position and last samples across calls, so
 * consecutive blocks join without gaps. For that reason each instance must be fed a single
 * continuous stream.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.MAX_MICROPHONE_VOLUME_PERCENT
import com.elviza.androidstreamer.config.MIN_MICROPHONE_VOLUME_PERCENT

/**
 * Resamples and remixes signed 16-bit PCM using linear interpolation,
 * applying a volume gain.
 */
class AudioPcmConverter(
    private val inputRate: Int,
    private val inputChannels: Int,
    private val outputRate: Int,
    private val outputChannels: Int,
    volumePercent: Int,
) {
    private val gain = volumePercent.coerceIn(MIN_MICROPHONE_VOLUME_PERCENT, MAX_MICROPHONE_VOLUME_PERCENT)
    /**
     * framesSeen counts input frames over all calls. nextPosition is the next output sample's
     * time, in units where input frame i sits at i times outputRate. It advances by inputRate for
     * each output sample.
     */
    private var framesSeen = 0L
    private var nextPosition = 0L
    /**
     * Holds the last remixed sample per output channel, so interpolation spans block boundaries;
     * its size of two matches the largest channel count.
     */
    private val previous = IntArray(2)

    init {
        require(inputRate in setOf(32000, 44100, 48000))
        require(outputRate in setOf(44100, 48000))
        require(inputChannels in 1..2 && outputChannels in 1..2)
    }

    fun convert(input: ShortArray, count: Int): ByteArray {
        // count is in interleaved samples and must hold whole frames, at most 1024 frames. For
        // example, 1024 stereo frames from 32 kHz to 48 kHz give about 1536 output frames, or 6144
        // bytes.
        require(count >= 0 && count <= input.size && count % inputChannels == 0)
        require(count / inputChannels <= 1024)
        val inputFrames = count / inputChannels
        if (inputFrames == 0) return ByteArray(0)
        // Fixed-size output buffer; overflowing it fails the check below.
        val output = ByteArray(8192)
        var outputSize = 0
        repeat(inputFrames) { frame ->
            val frameIndex = framesSeen++
            while (nextPosition <= frameIndex * outputRate) {
                // Traced at 32 kHz to 48 kHz: frame 0 emits itself, and nextPosition becomes
                // 32000. Frame 1 (limit 48000) emits with numerator 32000, two thirds of the way
                // from the previous frame. Frame 2 (limit 96000) emits at 16000 (one third) and at
                // 48000 (equal to the current frame).
                val numerator = if (frameIndex == 0L) outputRate.toLong()
                    else nextPosition - (frameIndex - 1) * outputRate
                repeat(outputChannels) { channel ->
                    val current = sample(input, frame, channel)
                    val base = if (frameIndex == 0L) current else previous[channel]
                    val value = base + (current - base) * numerator / outputRate
                    // Gain is in percent, applied after interpolation and clipped to 16 bits: at
                    // 150, a sample of 30000 becomes 45000 and then 32767.
                    val scaled = (value * gain / 100).coerceIn(-32768L, 32767L).toInt()
                    check(outputSize + 2 <= output.size)
                    // Low byte first, giving little-endian 16-bit output.
                    output[outputSize++] = (scaled and 0xFF).toByte()
                    output[outputSize++] = ((scaled shr 8) and 0xFF).toByte()
                }
                nextPosition += inputRate
            }
            repeat(outputChannels) { channel ->
                previous[channel] = sample(input, frame, channel)
            }
        }
        return output.copyOf(outputSize)
    }

    private fun sample(samples: ShortArray, frame: Int, channel: Int): Int {
        // Stereo to mono averages both channels, truncating toward zero; mono to stereo repeats
        // channel 0 on each output channel.
        if (outputChannels == 1 && inputChannels == 2) {
            val base = frame * 2
            return (samples[base] + samples[base + 1]) / 2
        }
        val sourceChannel = if (inputChannels == 1) 0 else channel
        return samples[frame * inputChannels + sourceChannel].toInt()
    }
}
