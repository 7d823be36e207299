package com.elviza.androidstreamer.overlay

data class ScoreClock(
    val remainingMs: Long,   // milliseconds left at the capture instant
    val running: Boolean,    // counting down now?
    val capturedAt: Long,    // clock reading at the capture instant
    val ceilingMs: Long = 24L * 3600L * 1000L,   // upper clamp, 24h by default
) {
    /** Remaining milliseconds at [now], clamped to [0, ceilingMs]; a paused clock stays frozen. */
    fun milliseconds(now: Long): Long {
        // A now earlier than capturedAt counts as no time elapsed, so a running clock never gains
        // time.
        val elapsed = if (running) (now - capturedAt).coerceAtLeast(0L) else 0L
        // Example: 5000 left and 6200 elapsed gives -1200, which is clamped to 0.
        return (remainingMs - elapsed).coerceIn(0L, ceilingMs)
    }

    /** Whole seconds shown on the clock face, rounded up. */
    fun seconds(now: Long): Int = ((milliseconds(now) + 999L) / 1000L).toInt()
}
