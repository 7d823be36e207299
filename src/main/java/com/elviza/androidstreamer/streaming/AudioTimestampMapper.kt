/*
 * Moves capture times onto the encoder clock. frameStartUs subtracts the read's duration (960
 * frames at 48000 Hz is 20000 µs). monotonicToEncoderClockUs adds the current offset between the
 * two clocks.
 */
package com.elviza.androidstreamer.streaming

/**
 * Maps AudioRecord read timing onto the encoder clock.
 */
object AudioTimestampMapper {
    fun frameStartUs(encoderNowUs: Long, framesInRead: Int, sampleRate: Int): Long =
        encoderNowUs - framesInRead.coerceAtLeast(0) * 1_000_000L / sampleRate.coerceAtLeast(1)

    fun monotonicToEncoderClockUs(captureMonotonicUs: Long, monotonicNowUs: Long, encoderNowUs: Long): Long =
        captureMonotonicUs + (encoderNowUs - monotonicNowUs)
}
