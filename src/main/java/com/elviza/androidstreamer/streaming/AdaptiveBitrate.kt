package com.elviza.androidstreamer.streaming

import kotlin.math.max

/**
 * Small ladder controller: back off quickly on congestion, recover slowly only
 * after a sustained clear period.
 */
class AdaptiveBitrate(private val maximum: Int) {
    var current = maximum
        private set

    private var congestedSamples = 0
    private var clearSamples = 0

    /**
     * Update the ladder and return a new target only when it changed. Two
     * congested samples in a row lower the bitrate; ten clear samples in a row
     * raise it again.
     */
    fun sample(congested: Boolean): Int? {
        if (congested) {
            congestedSamples++
            clearSamples = 0
        } else {
            clearSamples++
            congestedSamples = 0
        }

        // Counters reset after each step, so a further drop needs two fresh congested samples.
        // Example: 2,000,000 falls to 1,500,000; the floor is the larger of 400,000 and a fifth of
        // maximum.
        val proposed = if (congestedSamples >= 2) {
            congestedSamples = 0
            (current * 0.75).toInt()
                .coerceAtLeast(max(400_000, maximum / 5))
        } else if (clearSamples >= 10) {
            clearSamples = 0
            (current + maximum / 10).coerceAtMost(maximum)
        } else {
            current
        }

        // A step clamped back onto current reports no change.
        if (proposed == current) return null
        current = proposed
        return current
    }
}
