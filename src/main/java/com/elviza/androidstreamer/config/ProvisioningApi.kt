/*
 * Exchanges account and table credentials for an app configuration. It POSTs a URL-encoded form to
 * the platform's provisioning script and parses the JSON reply. provision first sends the body,
 * then reads either the success or the error stream. It requires "ok" to be true before mapping
 * the table fields. The connection is disconnected in finally whether parsing succeeds or throws.
 */
package com.elviza.androidstreamer.config

import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.json.JSONException
import org.json.JSONObject

class ProvisioningApi(private val platform: AppPlatform) {
    @Throws(IOException::class, JSONException::class)
    fun provision(request: ProvisioningRequest): AppConfiguration {
        val body = formBody(
            "username" to request.accountUsername,
            "pin" to request.accountPin,
            "tableNumber" to request.tableNumber,
            "tablePin" to request.tablePin
        )
        val connection = (URL(platform.apiBaseUrl + PROVISIONING_FILE).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "StreamON/1.4.0 androidstreamer")
        }
        try {
            connection.outputStream.use { stream ->
                stream.write(body.toByteArray(StandardCharsets.UTF_8))
            }
            // On a non-2xx status the error stream is read, so a JSON error reply from the server
            // is still shown. A null stream leaves an empty string, which JSONObject rejects with
            // JSONException.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = JSONObject(response)
            if (!json.optBoolean("ok")) {
                // Throws IllegalStateException with the server's error text, or the localized
                // fallback if the text is missing.
                error(json.optString("error", AppText.get(R.string.could_not_validate)))
            }

            // The table PIN comes from the request, not the reply. A missing tableID, tableNumber
            // or tableAuthenticationCode throws JSONException.
            return AppConfiguration(
                platform = platform,
                tableId = json.getLong("tableID"),
                tableNumber = json.getString("tableNumber"),
                tablePin = request.tablePin,
                tableAuthenticationCode = json.getString("tableAuthenticationCode"),
                cameraSource = CameraSource.AUTO,
                false,
                1.0f,
                1.0f,
                false,
                checkRefreshSeconds = 15
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Encodes both keys and values, so a pin "1 2&" becomes "pin=1+2%26".
     */
    private fun formBody(vararg fields: Pair<String, String>): String =
        fields.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, StandardCharsets.UTF_8.name()) + "=" +
                URLEncoder.encode(value, StandardCharsets.UTF_8.name())
        }

    private companion object {
        const val PROVISIONING_FILE = "androidstreamer_provision.php"
    }
}
