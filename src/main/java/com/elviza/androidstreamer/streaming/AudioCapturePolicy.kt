package com.elviza.androidstreamer.streaming

/** Pure audio-capture preference order. */
object AudioCapturePolicy {
    /**
     * Data class equality lets distinct() drop repeated pairs; combinations are format-major, so
     * take(8) keeps those of the earliest formats.
     */
    data class Attempt(val format: AudioCaptureFormat, val source: Int)

    /**
     * Rates in the order 48 kHz, 44.1 kHz, 32 kHz, each with mono before stereo.
     * An empty array means no restriction.
     */
    fun formats(rates: IntArray, channels: IntArray): List<AudioCaptureFormat> =
        intArrayOf(48_000, 44_100, 32_000)
            .filter { rates.isEmpty() || rates.contains(it) }
            .flatMap { rate ->
                intArrayOf(1, 2)
                    .filter { channels.isEmpty() || channels.contains(it) }
                    .map { AudioCaptureFormat(rate, it == 2) }
            }

    /** Every (format × source) combination without duplicates, capped at eight. */
    fun attempts(
        formats: List<AudioCaptureFormat>,
        sources: List<Int>
    ): List<Attempt> =
        if (formats.isEmpty() || sources.isEmpty()) emptyList()
        else formats.flatMap { format -> sources.map { Attempt(format, it) } }.distinct().take(8)
}
