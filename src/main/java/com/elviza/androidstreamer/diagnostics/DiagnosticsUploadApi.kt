/*
 * Uploads a diagnostics report as a URL-encoded form POST, authenticated with the table
 * credentials from the configuration, and returns the report ID from the JSON reply. A non-2xx
 * status, an unreadable or non-JSON body, or a reply whose ok flag is not true becomes an
 * IOException carrying the server's error text or a localized fallback.
 */
package com.elviza.androidstreamer.diagnostics

import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.AppConfiguration
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

internal object DiagnosticsUploadApi {
    @Throws(IOException::class)
    fun send(configuration: AppConfiguration, report: String): String {
        // Each value is UTF-8 percent-encoded before joining, so an ampersand or equals sign in
        // the report cannot split fields. The result is kept as bytes so its exact size can fix
        // the streaming length.
        val body = listOf(
            "tableID" to configuration.tableId.toString(),
            "tablePin" to configuration.tablePin,
            "tableAuthenticationCode" to configuration.tableAuthenticationCode,
            "report" to report,
        ).joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }.toByteArray(Charsets.UTF_8)
        val connection = URL(configuration.platform.apiBaseUrl + "androidstreamer_diagnostics.php").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        // Redirects are not followed, so a 3xx status falls outside 200..299 and is thrown as an
        // error.
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.useCaches = false
        connection.setFixedLengthStreamingMode(body.size)
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setRequestProperty(
            "User-Agent",
            "StreamON/1.15.0 androidstreamer",
        )
        try {
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // Error statuses expose their body on errorStream, which can be null. A null or
            // unparsable body leaves json null, and the fallback message is used.
            val jsonText = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
            val json = runCatching { JSONObject(jsonText.orEmpty()) }.getOrNull()
            if (status !in 200..299 || json?.optBoolean("ok") != true) {
                throw IOException(json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: AppText.get(R.string.api_diag_unavailable))
            }
            // The check above guarantees json is non-null here. A missing reportID yields an empty
            // string.
            return json.optString("reportID")
        } finally {
            connection.disconnect()
        }
    }
}
