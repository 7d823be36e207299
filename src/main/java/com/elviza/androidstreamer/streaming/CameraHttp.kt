/*
 * Sends an HTTP/1.1 GET to an IP camera over a plain or TLS socket and returns the headers, plus a
 * body stream that starts just after them. Chunked bodies are unwrapped. open makes up to three
 * attempts so that a 401 challenge can be answered with an Authorization header built by
 * CameraHttpAuth. The current socket is kept in a volatile field, so close() on another thread can
 * abort a connection that is pending or already open. cameraLine and cameraHeaders read the status
 * line and headers with size caps.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.IpCameraSettings
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.LinkedHashMap
import java.util.Locale

internal class CameraHttp(
    private val settings: IpCameraSettings
) : AutoCloseable {
    @Volatile private var socket: Socket? = null
    @Volatile private var closed = false

    data class Response(
        val headers: Map<String, List<String>>,
        val body: InputStream
    ) {
        fun header(name: String): String? = headers[name]?.firstOrNull()
    }

    fun open(): Response {
        val uri = URI(settings.validated().address)
        require(settings.isHttp)
        val pathAndQuery = uri.rawPath.orEmpty().ifEmpty { "/" } + uri.rawQuery?.let { "?$it" }.orEmpty()
        var authorization: String? = null
        // Attempt 0 is sent without credentials. A 401 on attempt 0 or 1 builds credentials and
        // retries on a new connection, because every request sends Connection: close. A 401 on
        // attempt 2 is handled by the status failure below.
        repeat(3) { attempt ->
            if (closed) throw IllegalStateException("Camera connection stopped")
            // Closes the socket left over from the previous attempt.
            socket?.close()
            val port = uri.port.takeIf { it > 0 } ?: if (settings.isTls) 443 else 80
            val host = uri.host.removeSurrounding("[", "]")
            val connected = if (settings.isTls) CameraTls(settings).createSocket(host, port)
            else Socket().apply { connect(InetSocketAddress(host, port), 8000) }
            socket = connected
            // Checks the flag again after the field is assigned. A close() that ran during connect
            // only saw the old socket, so the new socket is closed here.
            if (closed) {
                connected.close()
                throw IllegalStateException("Camera connection stopped")
            }
            // An 8-second read timeout applies to the status line, the headers and every later
            // body read.
            connected.soTimeout = 8000
            val authHeader = authorization?.let { "Authorization: $it\r\n" }.orEmpty()
            // Host sends the raw authority, with port and brackets kept, while the socket connects
            // to the host with its brackets removed. The request is encoded as ISO-8859-1, one
            // byte per character.
            val request = "GET $pathAndQuery HTTP/1.1\r\n" +
                "Host: ${uri.rawAuthority}\r\n" +
                "User-Agent: StreamON\r\n" +
                "Accept: multipart/x-mixed-replace, image/jpeg\r\n" +
                "Accept-Encoding: identity\r\nCache-Control: no-cache\r\nConnection: close\r\n" +
                authHeader + "\r\n"
            connected.getOutputStream().apply {
                write(request.toByteArray(Charsets.ISO_8859_1))
                flush()
            }
            val input = BufferedInputStream(connected.getInputStream(), 32_768)
            // The status is the second space-separated token: "HTTP/1.1 401 Unauthorized" gives
            // 401.
            val status = input.cameraLine().split(' ').getOrNull(1)?.toIntOrNull()
                ?: throw IllegalStateException("Invalid camera HTTP response")
            val headers = input.cameraHeaders()
            // Without a username, a 401 is not retried and is reported below as rejected
            // credentials.
            if (status == 401 && attempt < 2 && settings.username.isNotEmpty()) {
                val challenges = headers["www-authenticate"].orEmpty()
                // A repeated rejection is only retried when the server marks the nonce as stale.
                if (authorization != null && challenges.none { it.contains(Regex("stale\\s*=\\s*\"?true", RegexOption.IGNORE_CASE)) }) {
                    throw CameraHttpFailure(
                        "Camera rejected the login. Check its username/password; automatic login retries stopped to avoid account lockout.",
                        credentialsRejected = true
                    )
                }
                authorization = CameraHttpAuth.authorization(
                    headers["www-authenticate"].orEmpty(),
                    settings.username,
                    settings.password,
                    pathAndQuery
                )
                // return@repeat ends only this attempt; the loop continues and the next request
                // carries the new header.
                connected.close()
                return@repeat
            }
            // 5xx responses are marked retryable, and 401 and 403 are flagged as credential
            // failures.
            if (status != 200) throw CameraHttpFailure(
                when (status) {
                    in 300..399 -> "Camera redirects are disabled. Enter the final MJPEG URL."
                    else -> "Camera HTTP status $status. Check the address and camera access permissions."
                },
                retryable = status in 500..599,
                credentialsRejected = status == 401 || status == 403
            )
            // The body is returned without decoding, so only identity encoding is accepted.
            headers["content-encoding"]?.firstOrNull()?.let { encoding ->
                require(encoding.equals("identity", true)) { "Unsupported HTTP content encoding" }
            }
            // Repeated Transfer-Encoding headers are joined, so anything other than a single
            // chunked, such as "gzip, chunked", is rejected.
            val transferEncoding = headers["transfer-encoding"]?.joinToString(",")?.lowercase(Locale.ROOT)
            if (transferEncoding != null) require(transferEncoding.trim() == "chunked") { "Unsupported HTTP transfer encoding" }
            val body = if (transferEncoding != null) CameraChunkedInput(input) else input
            return Response(headers, body)
        }
        throw IllegalStateException("Camera authentication failed")
    }

    override fun close() {
        // The flag is set before the socket is closed, so open() stops at its next check even
        // during a connect.
        closed = true
        runCatching { socket?.close() }
    }
}

/**
 * Reads bytes up to LF and drops a trailing CR. End of stream, or more than limit bytes before the
 * LF, throws.
 */
internal fun InputStream.cameraLine(limit: Int = 4096): String {
    val bytes = ByteArrayOutputStream()
    while (true) {
        val value = read()
        if (value < 0) throw EOFException("Camera connection ended")
        if (value == '\n'.code) {
            return bytes.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
        }
        if (bytes.size() >= limit) break
        bytes.write(value)
    }
    throw IllegalArgumentException("Camera header too large")
}

/**
 * Reads lines up to the blank line. Names are lowercased, and repeated headers keep their arrival
 * order. Each line counts its length plus 2 for CRLF against a 16384-byte total, and the blank
 * line counts too.
 */
internal fun InputStream.cameraHeaders(): Map<String, List<String>> {
    val headers = LinkedHashMap<String, MutableList<String>>()
    var total = 0
    while (true) {
        val line = cameraLine()
        total += line.length + 2
        require(total <= 16384) { "Camera headers too large" }
        if (line.isEmpty()) break
        val separator = line.indexOf(':')
        require(separator > 0) { "Invalid camera header" }
        val name = line.substring(0, separator).trim().lowercase(Locale.ROOT)
        headers.getOrPut(name) { ArrayList() }.add(line.substring(separator + 1).trim())
    }
    return headers
}
