/*
 * Sends the table's credentials and a JSON report to the platform's settings endpoint, then turns
 * the reply into settings to apply. The report covers app state, current settings, attached USB
 * cameras and microphones. exchange reads the last applied revision for the platform/table key
 * from private SharedPreferences, posts the report, and lets decide either return a Pending or
 * overwrite the stored revision. After applying a Pending, the caller records it with markApplied,
 * and the stored note is echoed in the next report. A non-2xx reply becomes an empty JSON object,
 * so exchange returns null.
 */
package com.elviza.androidstreamer.service

import android.content.Context
import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.os.PowerManager
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.AudioInputMode
import com.elviza.androidstreamer.config.RemoteSettingsCodec
import com.elviza.androidstreamer.streaming.AudioInputDevices
import com.elviza.androidstreamer.streaming.AudioInputOption
import com.elviza.androidstreamer.streaming.CameraControlMemory
import com.elviza.androidstreamer.streaming.connectedUvcDevices
import com.elviza.androidstreamer.streaming.uvcCameraKey
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Exchanges a device report for the server's desired settings revision and remembers which revision was applied per table. */
class RemoteSettingsSync(private val context: Context) {
    /**
     * One preferences file holds every table: each revision lives under tableKey, and its note
     * under that key plus ":note".
     */
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Server revision paired with the settings object the caller is expected to apply.
     */
    data class Pending(val revision: Int, val settings: JSONObject)

    fun exchange(configuration: AppConfiguration): Pending? {
        val key = tableKey(configuration)
        // A missing key becomes null rather than 0, so "never applied" stays distinct from an
        // applied revision 0.
        val applied = if (preferences.contains(key)) preferences.getInt(key, 0) else null
        val response = post(configuration, report(context, configuration, applied, preferences.getString("$key:note", "").orEmpty()))
        // A reply without ok set to true yields null and stores nothing, while network or parse
        // exceptions from post reach the caller.
        if (!response.optBoolean("ok")) return null
        // A missing revision reads as 0. The rebase callback stores only the revision and leaves
        // the note untouched.
        return decide(applied, response.optInt("revision", 0), response.optJSONObject("settings")) {
            preferences.edit().putInt(key, it).apply()
        }
    }

    /**
     * Once this revision is stored, decide returns null for it until the server reports a higher
     * one.
     */
    fun markApplied(configuration: AppConfiguration, revision: Int, note: String) {
        val key = tableKey(configuration)
        preferences.edit().putInt(key, revision).putString("$key:note", note).apply()
    }

    private fun post(configuration: AppConfiguration, report: JSONObject): JSONObject {
        // Each value is URL-encoded, and the whole report travels as one serialized JSON field.
        val body = listOf(
            "tableID" to configuration.tableId.toString(),
            "tablePin" to configuration.tablePin,
            "tableAuthenticationCode" to configuration.tableAuthenticationCode,
            "report" to report.toString(),
        ).joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }
            .toByteArray(Charsets.UTF_8)
        val connection = (URL(configuration.platform.apiBaseUrl + "androidstreamer_settings.php").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8_000
            readTimeout = 8_000
            // Redirects are not followed, so a 3xx reply takes the non-2xx branch and yields an
            // empty object.
            instanceFollowRedirects = false
            doOutput = true
            useCaches = false
            setFixedLengthStreamingMode(body.size)
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("User-Agent", "StreamON/1.15.0 androidstreamer")
        }
        return try {
            connection.outputStream.use { it.write(body) }
            if (connection.responseCode !in 200..299) JSONObject() else {
                // Reading one byte past the limit lets require spot oversize replies: 131073 bytes
                // read throws IllegalArgumentException.
                val bytes = connection.inputStream.use { it.readNBytesCompat(MAX_RESPONSE_BYTES + 1) }
                require(bytes.size <= MAX_RESPONSE_BYTES) { "Settings response too large" }
                JSONObject(bytes.toString(Charsets.UTF_8))
            }
        } finally {
            // Runs even when writing, reading or JSON parsing throws.
            connection.disconnect()
        }
    }

    /**
     * Each read is capped at the remaining room, so the result never exceeds limit. It stops early
     * at end of stream.
     */
    private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (output.size() < limit) {
            val read = read(buffer, 0, minOf(buffer.size, limit - output.size()))
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    companion object {
        private const val PREFERENCES = "streamon_remote_settings"
        private const val MAX_RESPONSE_BYTES = 128 * 1024

        /**
         * With applied 5: revision 7 with settings gives Pending(7), revision 3 stores 3 and
         * returns null, and revision 5 returns null. With applied null and revision 4, it stores 4
         * and returns null, so first contact never applies settings. A higher revision without
         * settings returns null and stores nothing.
         */
        fun decide(applied: Int?, revision: Int, settings: JSONObject?, rebase: (Int) -> Unit): Pending? = when {
            applied == null -> { rebase(revision); null }   // nothing applied yet: adopt the server revision without applying it
            revision < applied -> { rebase(revision); null } // server revision went backwards: rebase onto it
            revision > applied && settings != null -> Pending(revision, settings)
            else -> null
        }

        /**
         * Each probe is wrapped in runCatching, so a failing query gives false, an empty list or
         * an empty object instead of aborting the report.
         */
        fun report(context: Context, configuration: AppConfiguration, applied: Int?, note: String): JSONObject {
            val powerSaving = runCatching {
                (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode == true
            }.getOrDefault(false)
            return JSONObject()
                .put("v", 1)
                .put("app", "1.15.0")
                .put("platform", configuration.platform.name)
                .put("appliedRevision", applied ?: JSONObject.NULL)
                .put("appliedNote", note)
                .put("state", StreamingStateBridge.lastState(context).name)
                .put("powerSaving", powerSaving)
                .put("settings", RemoteSettingsCodec.settingsJson(configuration))
                .put("devices", JSONObject()
                    .put("usbCameras", JSONArray().apply {
                        runCatching { connectedUvcDevices(context) }.getOrDefault(emptyList()).forEach { d ->
                            val name = runCatching { listOfNotNull(d.manufacturerName, d.productName).joinToString(" ") }.getOrDefault("")
                            put(JSONObject()
                                .put("key", uvcCameraKey(context, d))
                                .put("name", name.ifBlank { "USB camera ${d.vendorId}:${d.productId}" }.take(120)))
                        }
                    })
                    .put("microphones", JSONArray().apply {
                        // Only USB-mode inputs are reported.
                        runCatching { AudioInputDevices.options(context, configuration.audioInput) }.getOrDefault(emptyList())
                            .filter { it.preference.mode == AudioInputMode.USB }.forEach { option ->
                                val product = option.preference.usbProductName ?: ""
                                put(JSONObject()
                                    .put("mode", option.preference.mode.name)
                                    .put("usbProductName", product)
                                    .put("usbOrdinal", option.preference.usbOrdinal))
                            }
                    }))
                .put("controlRanges", runCatching { CameraControlMemory(context).all() }.getOrDefault(JSONObject()))
        }

        /**
         * Keying on platform name and table id tracks revisions separately for each table on each
         * platform.
         */
        private fun tableKey(configuration: AppConfiguration): String =
            "applied:${configuration.platform.name}:${configuration.tableId}"
    }
}
