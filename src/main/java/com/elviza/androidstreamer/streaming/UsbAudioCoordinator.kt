/*
 * Serialises camera changes against a single audio lease, with all state guarded by one monitor. A
 * video change marks its camera as changing, advances the generation and waits for the lease to be
 * released. Audio can be acquired only while no camera is changing and no lease is held. Callers
 * pair beforeVideoChange with videoReady, and acquireAudio with releaseAudio.
 */
package com.elviza.androidstreamer.streaming

internal class UsbAudioCoordinator {
    private val monitor = Object()
    private val changing = mutableSetOf<String>()
    private var generation = 0L
    private var audioLease: Long? = null

    // Marks the camera as changing and waits up to the timeout for any audio lease to be released.
    fun beforeVideoChange(camera: String, timeoutMs: Long = 2_500L): Boolean {
        synchronized(monitor) {
            // The generation advances only when the camera newly enters the set, so repeated calls
            // before videoReady leave it unchanged.
            if (changing.add(camera)) generation += 1
            val deadline = System.nanoTime() + timeoutMs.coerceAtLeast(0L) * 1_000_000L
            while (audioLease != null) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0L) return false
                try {
                    // The wait is at least 1 ms, because wait(0) would block until notified.
                    monitor.wait(maxOf(1L, remaining / 1_000_000L))
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            return true
        }
    }

    fun videoReady(camera: String) {
        synchronized(monitor) {
            changing.remove(camera)
        }
    }

    fun canOpenAudio(): Boolean = synchronized(monitor) {
        changing.isEmpty() && audioLease == null
    }

    // The lease is the current generation, so a later video change invalidates it.
    fun acquireAudio(): Long? = synchronized(monitor) {
        if (changing.isNotEmpty() || audioLease != null) return@synchronized null
        audioLease = generation
        generation
    }

    fun isCurrent(lease: Long): Boolean = synchronized(monitor) {
        // For example, lease 3 stops being current once a video change raises the generation to 4.
        changing.isEmpty() && generation == lease && audioLease == lease
    }

    fun releaseAudio(lease: Long) {
        synchronized(monitor) {
            if (audioLease == lease) {
                audioLease = null
                monitor.notifyAll()
            }
        }
    }
}
