/*
 * Builds an HTTP Authorization header value for a camera from its authentication challenges,
 * choosing Digest whenever one is offered and falling back to Basic. Every input is first checked
 * for length and control characters. Basic encodes the credentials in UTF-8 only when the
 * challenge names that charset, otherwise in ISO-8859-1. Digest parses the challenge parameters,
 * hashes with MD5 or SHA-256 (or their -sess forms), and signs a GET of the target with a nonce
 * count of one.
 */
package com.elviza.androidstreamer.streaming

import android.util.Base64
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

internal object CameraHttpAuth {
    fun authorization(
        challenges: List<String>,
        username: String,
        password: String,
        target: String,
        cnonce: String = UUID.randomUUID().toString().replace("-", "")
    ): String {
        require(username.isNotEmpty()) { "Camera login required" }
        // Caps each challenge at 4096 characters and refuses any character below space or DEL, so
        // no control character reaches the parsing or the built header.
        require(challenges.all { it.length <= 4096 && it.none { c -> c < ' ' || c == '\u007f' } }) { "Invalid authentication challenge" }
        require((username + password + target + cnonce).none { c -> c < ' ' || c == '\u007f' }) { "Invalid authentication data" }

        // The trailing space matches only the full scheme name, and Digest wins even if a Basic
        // challenge comes first in the list.
        val digest = challenges.firstOrNull { it.startsWith("Digest ", ignoreCase = true) }
        if (digest == null) {
            val basic = challenges.firstOrNull { it.startsWith("Basic", ignoreCase = true) }
            require(basic != null) { "Unsupported camera authentication" }
            val charset = if (Regex("""charset\s*=\s*"?UTF-8""", RegexOption.IGNORE_CASE).containsMatchIn(basic)) {
                Charsets.UTF_8
            } else {
                Charsets.ISO_8859_1
            }
            return "Basic " + Base64.encodeToString(
                "$username:$password".toByteArray(charset),
                Base64.NO_WRAP
            )
        }

        // Each match is a name with either a quoted value that may contain backslash escapes
        // (group 2) or a bare token (group 3).
        val pattern = Regex("""([\w-]+)\s*=\s*(?:"((?:\\.|[^"])*)"|([^,\s]+))""")
        // Skips the seven-character "Digest " prefix; if a name repeats, associate keeps the last
        // value.
        val parameters = pattern.findAll(digest.substring(7)).associate {
            val name = it.groupValues[1].lowercase(Locale.ROOT)
            val value = if (it.groups[2] != null) {
                it.groupValues[2].replace(Regex("""\\(.)"""), "$1")
            } else {
                it.groupValues[3]
            }
            name to value
        }
        val realm = requireNotNull(parameters["realm"])
        val nonce = requireNotNull(parameters["nonce"])
        val algorithmName = parameters["algorithm"] ?: "MD5"
        // For example "SHA-256-sess" becomes "SHA-256" for MessageDigest, while algorithmName
        // keeps the original spelling for the -sess check and the header.
        val algorithm = algorithmName.uppercase(Locale.ROOT).removeSuffix("-SESS")
        require(algorithm == "MD5" || algorithm == "SHA-256") { "Unsupported Digest algorithm" }
        require(parameters["userhash"] != "true") { "Digest userhash not supported" }
        val charset = if (parameters["charset"].equals("UTF-8", ignoreCase = true)) {
            Charsets.UTF_8
        } else {
            Charsets.ISO_8859_1
        }
        fun hash(value: String) = MessageDigest.getInstance(algorithm)
            .digest(value.toByteArray(charset))
            .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }

        val base = hash("$username:$realm:$password")
        // Session variants rehash HA1 with the server nonce and this call's cnonce.
        val ha1 = if (algorithmName.endsWith("-sess", ignoreCase = true)) hash("$base:$nonce:$cnonce") else base
        val uri = target
        val ha2 = hash("GET:$uri")
        val qop = parameters["qop"]?.split(',')?.map { it.trim() }
        // A qop list that offers only other values such as auth-int is refused; when qop is absent
        // the older nonce-only response is used.
        require(qop == null || qop.any { it.equals("auth", ignoreCase = true) }) { "Camera requires unsupported Digest qop" }
        val useQop = qop != null
        // With qop the hashed string is ha1:nonce:00000001:cnonce:auth:ha2, so the nonce count is
        // always 1.
        val response = hash(if (useQop) "$ha1:$nonce:00000001:$cnonce:auth:$ha2" else "$ha1:$nonce:$ha2")
        fun quote(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        return buildString {
            append("Digest username=").append(quote(username))
            append(", realm=").append(quote(realm))
            append(", nonce=").append(quote(nonce))
            append(", uri=").append(quote(uri))
            append(", response=").append(quote(response))
            append(", algorithm=").append(algorithmName)
            if (useQop) append(", qop=auth, nc=00000001, cnonce=").append(quote(cnonce))
            else if (algorithmName.endsWith("-sess", ignoreCase = true)) append(", cnonce=").append(quote(cnonce))
            parameters["opaque"]?.let { append(", opaque=").append(quote(it)) }
        }
    }
}
