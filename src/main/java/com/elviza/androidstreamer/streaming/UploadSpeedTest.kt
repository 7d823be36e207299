package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.AppConfiguration
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

/**
 * Measures upload throughput by posting blocks of random data to the
 * speed-test endpoint for a fixed duration.
 */
object UploadSpeedTest {
    private const val BLOCK_BYTES = 512 * 1024
    private const val DURATION_MS = 8_000L

    /**
     * Each block is an independent request. The first block is not counted;
     * the result is the total bytes of the other blocks over their total time,
     * in Mbps. Any failed block aborts the measurement.
     */
    fun measure(configuration: AppConfiguration): Double {
        // One random buffer is reused for every block. Random bytes do not compress, so
        // compression cannot inflate the rate.
        val buffer = ByteArray(BLOCK_BYTES).also { SecureRandom().nextBytes(it) }
        val endpoint = URL(configuration.platform.apiBaseUrl + "androidstreamer_speedtest.php")
        val started = System.nanoTime()
        var firstBlock = true
        var measuredMs = 0L
        var measuredBytes = 0L
        // The deadline is checked only before a block starts, so the last block may run past 8 s.
        while ((System.nanoTime() - started) / 1_000_000L < DURATION_MS) {
            val blockStarted = System.nanoTime()
            val connection = endpoint.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 8_000
                connection.readTimeout = 15_000
                connection.doOutput = true
                connection.useCaches = false
                connection.instanceFollowRedirects = false
                // This declares a Content-Length of exactly 512 KiB and streams the body without
                // buffering it.
                connection.setFixedLengthStreamingMode(BLOCK_BYTES)
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                connection.setRequestProperty("X-StreamON-Table", configuration.tableId.toString())
                connection.setRequestProperty("X-StreamON-Pin", configuration.tablePin)
                connection.setRequestProperty(
                    "X-StreamON-Auth",
                    configuration.tableAuthenticationCode
                )
                connection.setRequestProperty("User-Agent", "StreamON/1.17.0 androidstreamer")
                connection.outputStream.use { it.write(buffer) }
                val responseCode = connection.responseCode
                if (responseCode !in 200..299) throw IOException(
                    "HTTP $responseCode"
                )
                connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
            // Block time spans opening, upload and reading the reply.
            val ms = (System.nanoTime() - blockStarted) / 1_000_000L
            if (!firstBlock) {
                measuredBytes += BLOCK_BYTES
                measuredMs += ms
            }
            firstBlock = false
        }
        // If only the first block fits in 8 s, nothing was counted and this throws.
        if (measuredMs <= 0L) throw IOException("The connection is too slow to measure")
        // For example, three counted blocks of 1,572,864 bytes in 1,500 ms give 12,582,912 bits,
        // which is about 8.39 Mbps.
        return measuredBytes * 8.0 / 1_000_000.0 / (measuredMs / 1000.0)
    }

    /** Uplink each tier needs, in Mbps, highest tier first. */
    fun needs(): List<Pair<String, Double>> = listOf(
        "2160p 4K" to need(2160, 30),
        "1080p at 60 fps" to need(1080, 60),
        "1080p" to need(1080, 30),
        "720p" to need(720, 30),
        "480p" to need(480, 30),
    )

    private fun need(height: Int, fps: Int): Double {
        // Video bitrate plus 96 kbps, with a 1.4 margin on top.
        return (VideoEncodingPolicy.bitrate(height, fps) + 96_000) * 1.4 / 1_000_000.0
    }

    /** The strongest tier this measured uplink sustains, or null under 480p. */
    fun bestFor(mbps: Double): String? =
        needs().firstOrNull { mbps >= it.second }?.first
}
