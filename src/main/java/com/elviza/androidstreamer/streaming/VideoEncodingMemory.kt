package com.elviza.androidstreamer.streaming

import java.util.concurrent.ConcurrentHashMap

/** Process-wide set of rejected video encodings. */
object VideoEncodingMemory {
    /**
     * A concurrent set lets any thread reject encodings without locking.
     */
    private val rejectedEncodings = ConcurrentHashMap.newKeySet<VideoEncoding>()

    /**
     * This is a snapshot copy, so callers can iterate it while other threads reject encodings.
     */
    val rejected: Set<VideoEncoding>
        get() = rejectedEncodings.toSet()

    /** AVC_DEFAULT is never rejected; returns true only when the encoding was newly added. */
    fun reject(encoding: VideoEncoding): Boolean =
        encoding != VideoEncoding.AVC_DEFAULT && rejectedEncodings.add(encoding)

    fun clear() {
        rejectedEncodings.clear()
    }
}
