/*
 * Describes one published release and checks the JSON a server returns for it. parseResponse
 * requires schema 1 and a release key, and returns null when release is JSON null. Otherwise it
 * checks the package, version format, minSdk, size, checksum and URL, and throws
 * IllegalArgumentException through require if any check fails. asResponseJson writes the same
 * shape back out, and UpdateClient.download calls isTrustedApkUrl again before fetching.
 */
package com.elviza.androidstreamer.update

import org.json.JSONObject
import java.net.URI

data class UpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val url: String,
    val bytes: Long,
    val sha256: String
) {
    /**
     * Both conditions must hold: version 16 over installed 15 still returns false when minSdk is
     * 26 and the device is on 24.
     */
    fun isNewerThan(installedCode: Long, deviceSdk: Int) = versionCode > installedCode && minSdk <= deviceSdk

    fun asResponseJson(): String = JSONObject()
        .put("schemaVersion", 1)
        .put("release", JSONObject()
            .put("packageName", PACKAGE)
            .put("versionCode", versionCode)
            .put("versionName", versionName)
            .put("minSdk", minSdk)
            .put("url", url)
            .put("size", bytes)
            .put("sha256", sha256))
        .toString()

    companion object {
        const val ENDPOINT = "https://updates.example/apps/streamon-update.php"
        const val PACKAGE = "com.streamon.obcrevolution"
        const val MAX_APK_BYTES = 200L * 1024 * 1024

        fun parseResponse(body: String): UpdateRelease? {
            // A malformed body, or a required key that is missing or has the wrong type, makes the
            // org.json calls throw JSONException.
            val response = JSONObject(body)
            require(response.getInt("schemaVersion") == 1) { "Unsupported update response." }
            require(response.has("release")) { "Incomplete update response." }
            // A release key set to null means there is no update, while a missing key has already
            // failed the check above.
            if (response.isNull("release")) return null
            val value = response.getJSONObject("release")
            require(value.getString("packageName") == PACKAGE) { "Update belongs to a different app." }
            val release = UpdateRelease(
                value.getLong("versionCode"),
                value.getString("versionName"),
                value.getInt("minSdk"),
                value.getString("url"),
                value.getLong("size"),
                value.getString("sha256").lowercase()
            )
            require(release.versionCode > 0 && release.versionName.matches(Regex("[0-9]+(?:\\.[0-9]+){1,3}"))) { "Invalid update version." }
            require(release.minSdk >= 24 && release.bytes in 1..MAX_APK_BYTES) { "Invalid update size or Android requirement." }
            require(release.sha256.matches(Regex("[a-f0-9]{64}"))) { "Missing update checksum." }
            require(isTrustedApkUrl(release.url, release.versionName)) { "Untrusted update address." }
            return release
        }

        // A URI that fails to parse returns false. Port -1 means no explicit port is allowed, and
        // the path must contain this exact version string.
        fun isTrustedApkUrl(value: String, version: String): Boolean = runCatching {
            val uri = URI(value)
            uri.scheme == "https" && uri.host == "updates.example" &&
                uri.port == -1 && uri.userInfo == null && uri.query == null && uri.fragment == null &&
                uri.rawPath == "/apps/StreamON-$version-release.apk"
        }.getOrDefault(false)
    }
}
