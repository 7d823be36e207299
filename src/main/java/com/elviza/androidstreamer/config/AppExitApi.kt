/*
 * Sends one form-encoded POST to the selected platform's exit endpoint, asking the server to
 * abandon the table's active match. The table ID, PIN and authentication code are URL-encoded into
 * the body. The connection is set up with timeouts and no-cache headers before the body is
 * written. Any status outside 200..299 becomes an exception, and the connection is disconnected
 * whether the call succeeds or fails.
 */
package com.elviza.androidstreamer.config

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object AppExitApi {
    /**
     * Applied separately to connecting and to each read, so one call can wait longer than this in
     * total.
     */
    private const val TIMEOUT_MS = 5_000
    private const val EXIT_FILE = "androidstreamer_exit.php"

    @Throws(IOException::class)
    fun abandonActiveMatch(configuration: AppConfiguration) {
        val body = formBody(
            "tableID" to configuration.tableId.toString(),
            "tablePin" to configuration.tablePin,
            "tableAuthenticationCode" to configuration.tableAuthenticationCode
        )
        // Plain concatenation, so apiBaseUrl must end with a slash, as every AppPlatform entry
        // does.
        val url = URL(configuration.platform.apiBaseUrl + EXIT_FILE)
        val connection = url.openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            setRequestProperty("Pragma", "no-cache")
            setRequestProperty("User-Agent", "StreamON/1.4.0 androidstreamer")
        }

        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
            }
            val status = connection.responseCode
            // The body is read only to drain it; errorStream may be null, hence the safe call.
            val responseStream = if (status in 200..299) connection.inputStream else connection.errorStream
            responseStream?.use { it.readBytes() }
            if (status !in 200..299) {
                // This is an IllegalStateException, not an IOException, so callers catching only
                // the declared IOException will miss it.
                throw IllegalStateException("Server returned HTTP $status")
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun formBody(vararg fields: Pair<String, String>): String =
        fields.joinToString("&") { (key, value) -> "${key.encode()}=${value.encode()}" }

    private fun String.encode(): String =
        URLEncoder.encode(this, StandardCharsets.UTF_8.name())
}
