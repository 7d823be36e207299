package com.elviza.androidstreamer.streaming

import kotlin.math.abs

/** IP camera PTS are relative to different clock domains; keep video and audio on one release timebase. */
internal class IpMediaClock {
    @Volatile private var offsetUs: Long? = null

    @Synchronized fun video(ptsUs: Long, releaseUs: Long) {
        val measured = releaseUs - ptsUs
        val current = offsetUs
        // Offset jumps over 250 ms are taken at once. Smaller ones move 1/8 of the way, so 1000 →
        // 1800 gives 1100.
        offsetUs = if (current == null || abs(current - measured) > 250_000L) measured
        else current + (measured - current) / 8
    }

    /**
     * This is null until the first video frame sets the offset.
     */
    fun presentation(ptsUs: Long) = offsetUs?.plus(ptsUs)
    fun reset() { offsetUs = null }
}
