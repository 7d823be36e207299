/*
 * Implements StreamingApi with HTTP GET requests to the configured platform's API base URL, one
 * connection per call and no state kept between calls. Each public method goes through get or
 * bytes, which put the table id and pin ahead of any extra query pairs, require a 2xx status and
 * read the whole body into memory under a size cap. Text replies are decoded as UTF-8. The score
 * snapshot is stamped with the elapsed-realtime clock and accepted only for the configured
 * platform and table.
 */
package com.elviza.androidstreamer.streaming

import android.os.SystemClock
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.overlay.ScoreSnapshot
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class ElvizaStreamingApi(
    private val configuration: AppConfiguration
) : StreamingApi {
    override fun streamCommand(): StreamCommand = StreamCommand.parse(get("stream.php"))
    override fun scoreRevision(): String = get("check.php").trim()
    override fun scorePng(): ByteArray = bytes("image.php")
    override fun logoPng(): ByteArray = bytes("logo.php")
    override fun scoreSnapshot(): ScoreSnapshot {
        val snapshot = ScoreSnapshot.parse(
            String(bytes("androidstreamer_score.php", "panels" to "1", maxBytes = ScoreSnapshot.MAX_BYTES), Charsets.UTF_8),
            SystemClock.elapsedRealtime()
        )
        // require throws IllegalArgumentException for a snapshot of another platform or table, so
        // callers never receive one.
        require(snapshot.belongsTo(configuration.platform, configuration.tableId))
        return snapshot
    }

    override fun cameraScene(showing: String): Pair<Int, CameraScene>? {
        // showing is cut to its first 16 characters before it is sent.
        val fields = get(
            "androidstreamer_camera.php",
            "showing" to showing.take(16)
        ).trim().split(',')
        // A missing or non-numeric first field returns null; for "7,x" the result is 7 with MAIN
        // whenever CameraScene.parse gives null for "x".
        val snap = fields.getOrNull(0)?.toIntOrNull() ?: return null
        return snap to (CameraScene.parse(fields.getOrNull(1).orEmpty()) ?: CameraScene.MAIN)
    }

    override fun reportStatus(status: String) {
        get("status.php", "status" to status.take(32))
    }

    private fun get(file: String, vararg extra: Pair<String, String>): String =
        String(bytes(file, *extra), Charsets.UTF_8)

    private fun bytes(
        file: String,
        vararg extra: Pair<String, String>,
        maxBytes: Int = 8 * 1024 * 1024
    ): ByteArray {
        // Extras are appended after table and pin without removing duplicates, so a repeated key
        // is sent twice.
        val values = listOf("table" to configuration.tableId.toString(), "pin" to configuration.tablePin) + extra
        val query = values.joinToString("&") { (key, value) ->
            "${encode(key)}=${encode(value)}"
        }
        val connection = URL("${configuration.platform.apiBaseUrl}$file?$query")
            .openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        connection.useCaches = false
        // With redirects off, a 3xx reply fails the status check below.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("User-Agent", "StreamON/1.17.0 androidstreamer")
        return try {
            check(connection.responseCode in 200..299) {
                "Server returned HTTP ${connection.responseCode}"
            }
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The cap is checked before writing, so a body of exactly maxBytes passes and
                    // one byte more throws.
                    require(output.size() + read <= maxBytes) { "Overlay response too large" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } finally {
            // Runs after success, a bad status or an oversized body alike.
            connection.disconnect()
        }
    }

    private fun encode(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.name())
}
