package com.elviza.androidstreamer.streaming

import kotlin.math.abs

/** Stamps PCM blocks on one continuous, strictly increasing timestamp domain. */
internal class LiveAudioClock(private val sampleRate: Int, private val offsetUs: Long) {
    private var nextUs = Long.MIN_VALUE
    private var lastUs = Long.MIN_VALUE

    fun stamp(encoderNowUs: Long, frames: Int): Long {
        // For example, 960 frames at 48 kHz last 20 000 µs, so the block is assumed to start 20 ms
        // before the caller's time.
        val duration = frames.coerceAtLeast(1) * 1_000_000L / sampleRate.coerceAtLeast(1)
        val start = encoderNowUs - duration
        // A jump of more than 250 ms re-anchors to the caller's time; smaller jitter is absorbed.
        if (nextUs == Long.MIN_VALUE || abs(start - nextUs) > 250_000L) nextUs = start
        val timestamp = maxOf(nextUs + offsetUs, lastUs + 1L)
        // Advancing by the block length keeps consecutive blocks contiguous regardless of call
        // jitter.
        nextUs += duration
        lastUs = timestamp
        return timestamp
    }
}
