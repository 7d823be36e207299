package com.elviza.androidstreamer.streaming

/** Tracks whether observed audio has stayed near silent for a while. */
class AudioSignalWatch(openedAt: Long) {
    private var lastUsefulAt = openedAt
    private var observed = false

    fun observe(peak: Int, now: Long) {
        observed = true
        if (peak > 8) lastUsefulAt = now
    }

    /**
     * Never true before the first observe. Peaks of 8 or less don't reset the 8000-unit timer.
     */
    fun isNearSilent(now: Long): Boolean =
        observed && now - lastUsefulAt >= 8_000
}
