/*
 * Holds the settings for an IP camera, checks them and builds an RTSP or RTSPS address with the
 * credentials embedded. connectionUri always calls validated() first, so a bad value fails with
 * IllegalArgumentException carrying a localized message before any address is built. Validation
 * trims the address and normalizes the fingerprint, and connectionUri works from that copy.
 * toString leaves out the address and credentials. The extension properties at the end use these
 * settings to decide whether the device microphone records.
 */
package com.elviza.androidstreamer.config

import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

data class IpCameraSettings(
    val address: String = "",
    val username: String = "",
    val password: String = "",
    val useCameraAudio: Boolean = false,
    val correctedViewConfirmed: Boolean = false,
    val preferTcp: Boolean = true,
    val certificateSha256: String = ""
) {
    override fun toString(): String =
        "IpCameraSettings([private connection], cameraAudio=$useCameraAudio, correctedView=$correctedViewConfirmed)"

    val isHttp: Boolean
        get() = address.trim().startsWith("http://", ignoreCase = true) ||
            address.trim().startsWith("https://", ignoreCase = true)

    val isTls: Boolean
        get() = address.trim().startsWith("rtsps://", ignoreCase = true) ||
            address.trim().startsWith("https://", ignoreCase = true)

    fun validated(): IpCameraSettings {
        require(address.length in 1..2048 && username.length <= 128 && password.length <= 256) {
            AppText.get(R.string.ipv_address_credentials)
        }
        // Rejects control characters, meaning anything below a space.
        require(address.all { it >= ' ' } && username.all { it >= ' ' } && password.all { it >= ' ' }) {
            AppText.get(R.string.ipv_invalid_chars)
        }
        val uri = runCatching { URI(address.trim()) }.getOrNull()
        // An address with user info such as user@host is rejected, so credentials can only come
        // from the username and password fields.
        require(
            uri != null &&
                uri.scheme?.lowercase() in listOf("rtsp", "rtsps", "http", "https") &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.fragment == null &&
                (uri.port == -1 || uri.port in 1..65535)
        ) {
            AppText.get(R.string.ipv_scheme)
        }
        require(password.isEmpty() || username.isNotBlank()) {
            AppText.get(R.string.ipv_username_required)
        }
        require(!username.contains(':')) {
            AppText.get(R.string.ipv_colon)
        }
        // Colons, spaces and case are dropped, so "AB:CD:…" becomes "abcd…", and the result must
        // be exactly 64 hex digits.
        val fingerprint = certificateSha256.replace(":", "").replace(" ", "").lowercase()
        require(fingerprint.isEmpty() || fingerprint.matches(Regex("[0-9a-f]{64}"))) {
            AppText.get(R.string.ipv_fingerprint_format)
        }
        require(fingerprint.isEmpty() || isTls) {
            AppText.get(R.string.ipv_fingerprint_tls)
        }
        require(!isHttp || !useCameraAudio) { AppText.get(R.string.ipv_mjpeg_audio) }
        // The returned copy is what connectionUri reads.
        return copy(address = address.trim(), certificateSha256 = fingerprint)
    }

    /** Builds the RTSP(S) URI with the percent-encoded credentials embedded. */
    @Throws(IOException::class, URISyntaxException::class)
    fun connectionUri(): String {
        val value = validated()
        val uri = URI(value.address)
        require(!value.isHttp) { "HTTP credentials must be sent only in an authentication header." }
        val authority = if (uri.scheme.equals("rtsps", true) && uri.port < 0) {
            "${uri.rawAuthority}:322"
        } else uri.rawAuthority
        val user = if (value.username.isBlank()) "" else "${encodeComponent(value.username)}:${encodeComponent(value.password)}@"
        return "${uri.scheme.lowercase()}://$user$authority${uri.rawPath ?: ""}${uri.rawQuery?.let { "?$it" } ?: ""}"
    }

    @Throws(IOException::class)
    private fun encodeComponent(value: String): String = buildString {
        // Works on UTF-8 bytes, so a multi-byte character becomes several %XX escapes. Only the
        // unreserved letters, digits and "-._~" pass through unchanged.
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            val code = byte.toInt() and 0xFF
            if (code in 'A'.code..'Z'.code ||
                code in 'a'.code..'z'.code ||
                code in '0'.code..'9'.code ||
                code in listOf('-'.code, '.'.code, '_'.code, '~'.code)
            ) {
                append(code.toChar())
            } else {
                append('%')
                append("%02X".format(Locale.ROOT, code))
            }
        }
    }
}

val AppConfiguration.usesIpCamera: Boolean get() = cameraSource == CameraSource.IP_CAMERA

/**
 * The device microphone records only when audio is on and the IP camera's own audio is not being
 * used.
 */
val AppConfiguration.usesDeviceMicrophone: Boolean
    get() = audioEnabled && (!usesIpCamera || !ipCamera.useCameraAudio)
