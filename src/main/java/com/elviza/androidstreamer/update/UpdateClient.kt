/*
 * Checks a server for a newer release and downloads its APK. Both the check and the download go
 * through request, which opens a connection, requires HTTP 200, passes the connection to a reader
 * lambda and disconnects afterwards. latest reads a response of at most 32 KiB and hands it to
 * UpdateRelease.parseResponse. download writes to a partial file while hashing it with SHA-256,
 * checks the length and digest, then renames the file to the final APK. cancel can be called from
 * another thread: it sets a volatile flag that is checked before each request and each read, and
 * it disconnects the open connection.
 */
package com.elviza.androidstreamer.update

import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * A caller can pass another factory in place of the default, which casts URL.openConnection to
 * HttpURLConnection.
 */
class UpdateClient(private val openConnection: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }) {
    @Volatile
    private var cancelled = false

    // Holds the connection that request currently has open, so cancel on another thread can
    // disconnect it and unblock a read.
    @Volatile
    private var connection: HttpURLConnection? = null

    // The flag is never reset, so after cancel every later request on this instance throws
    // CancellationException at once.
    fun cancel() {
        cancelled = true
        connection?.disconnect()
    }

    fun latest(): UpdateRelease? = request(UpdateRelease.ENDPOINT) { connection ->
        val bytes = connection.inputStream.use { input ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The size cap is checked before writing: with 32,000 bytes already held, a
                    // further 4,096-byte read gives 36,096, which is over 32,768 and throws.
                    if (output.size() + read > 32 * 1024) throw IOException("Update response is too large.")
                    output.write(buffer, 0, read)
                }
            }.toByteArray()
        }
        UpdateRelease.parseResponse(String(bytes, Charsets.UTF_8))
    }

    fun download(release: UpdateRelease, directory: File, progress: (Int) -> Unit): File {
        // Throws IllegalArgumentException unless the URL is the pinned HTTPS path for this exact
        // version.
        require(UpdateRelease.isTrustedApkUrl(release.url, release.versionName))
        if (!directory.exists() && !directory.mkdirs()) throw IOException(AppText.get(R.string.uerr_storage))
        // Keep 10 MiB of free space beyond the APK itself.
        if (directory.usableSpace < release.bytes + 10L * 1024 * 1024) throw IOException(AppText.get(R.string.uerr_space))
        val partial = File(directory, "download.part")
        val output = File(directory, "streamon-update.apk")
        try {
            request(release.url) { connection ->
                val advertised = connection.contentLengthLong
                // contentLengthLong is -1 when the server sends no length, so only a known length
                // that differs is rejected.
                if (advertised > 0 && advertised != release.bytes) throw IOException(AppText.get(R.string.uerr_release_changed))
                connection.inputStream.use { input ->
                    partial.outputStream().use { file ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        val buffer = ByteArray(64 * 1024)
                        var downloaded = 0L
                        var lastPercent = -1
                        while (true) {
                            if (cancelled || Thread.currentThread().isInterrupted) throw CancellationException()
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // Fails as soon as the running total goes past the expected size,
                            // before the extra bytes are written.
                            if (downloaded > release.bytes) throw IOException(AppText.get(R.string.uerr_too_big))
                            file.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // For example, 50 MiB of a 200 MiB file gives 25. Progress is reported
                            // only when the whole percent changes, so there are at most 101 calls.
                            val percent = (downloaded * 100 / release.bytes).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                progress(percent)
                            }
                        }
                        // Both sides are lowercase hex, because parseResponse lowercases the
                        // expected checksum.
                        if (downloaded != release.bytes || hex(digest.digest()) != release.sha256) {
                            throw IOException(AppText.get(R.string.uerr_incomplete_damaged))
                        }
                    }
                }
            }
            // cancel may have disconnected the stream after the last read, so the flag is checked
            // again before the file is replaced.
            if (cancelled) throw CancellationException()
            if (output.exists() && !output.delete()) throw IOException(AppText.get(R.string.uerr_replace))
            if (!partial.renameTo(output)) throw IOException(AppText.get(R.string.uerr_finish_saving))
            return output
        } finally {
            // After a successful rename the partial file no longer exists, so this only removes
            // leftovers from a failed or cancelled run.
            partial.delete()
        }
    }

    private fun <T> request(endpoint: String, reader: (HttpURLConnection) -> T): T {
        if (cancelled) throw CancellationException()
        val connection = openConnection(URL(endpoint)).apply {
            connectTimeout = 10_000
            readTimeout = 20_000
            // With redirects turned off, a 3xx answer fails the HTTP 200 check instead of being
            // followed to another host.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("User-Agent", "StreamON/1.15.0 androidstreamer-updater")
            setRequestProperty("Cache-Control", "no-cache, no-store")
            // Asking for identity encoding keeps the advertised length and the bytes read equal to
            // the raw APK size.
            setRequestProperty("Accept-Encoding", "identity")
        }
        this.connection = connection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Update server is unavailable (${connection.responseCode}).")
            return reader(connection)
        } finally {
            connection.disconnect()
            this.connection = null
        }
    }

    companion object {
        /**
         * Masking with 0xff maps negative bytes into 0..255, so -1 becomes "ff".
         */
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
