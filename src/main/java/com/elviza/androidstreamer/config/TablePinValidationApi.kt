/*
 * Checks an entered table PIN against a remote endpoint by POSTing a URL-encoded form that carries
 * the table ID, the PIN and the table authentication code from AppConfiguration. validate builds
 * the body with formBody, sends it, then reads the status and the JSON reply. Success needs a 2xx
 * status and a JSON object whose "ok" is true. The method returns nothing on success and throws
 * otherwise.
 */
package com.elviza.androidstreamer.config

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object TablePinValidationApi {
    private const val PIN_CHECK_FILE = "androidstreamer_pin_check.php"
    /**
     * The same limit applies separately to connecting and to reading.
     */
    private const val TIMEOUT_MS = 7_000

    // A 4xx response means the PIN was rejected; any other failure is reported as an IOException.
    @Throws(IOException::class, TablePinRejectedException::class)
    fun validate(configuration: AppConfiguration, enteredPin: String) {
        val form = formBody(
            "tableID" to configuration.tableId.toString(),
            "tablePin" to enteredPin,
            "tableAuthenticationCode" to configuration.tableAuthenticationCode,
        )
        // The file name is appended with no separator, so apiBaseUrl must end with "/".
        val connection = (URL(configuration.platform.apiBaseUrl + PIN_CHECK_FILE).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
            setRequestProperty("Pragma", "no-cache")
            setRequestProperty("User-Agent", "StreamON/1.5.3 androidstreamer")
        }
        try {
            connection.outputStream.use { it.write(form.toByteArray(StandardCharsets.UTF_8)) }
            val status = connection.responseCode
            // errorStream may be null, leaving body null.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            // An empty or non-JSON body yields null instead of a JSONException.
            val payload = runCatching { JSONObject(body.orEmpty()) }.getOrNull()
            if (status !in 200..299 || payload == null || !payload.optBoolean("ok")) {
                // For example, status 403 with {"ok":false,"error":"Wrong PIN"} throws
                // TablePinRejectedException("Wrong PIN"). A 200 with "ok" false throws
                // IOException.
                val message = payload?.optString("error")?.takeIf(String::isNotBlank) ?: "Could not verify the table PIN."
                if (status in 400..499) throw TablePinRejectedException(message) else throw IOException(message)
            }
        } finally {
            // Runs after success and after every throw.
            connection.disconnect()
        }
    }

    /**
     * For example, "tablePin" to "12 34" becomes "tablePin=12+34".
     */
    private fun formBody(vararg fields: Pair<String, String>): String = fields.joinToString("&") { (name, value) ->
        "${name.encode()}=${value.encode()}"
    }

    private fun String.encode() = URLEncoder.encode(this, StandardCharsets.UTF_8.name())
}
