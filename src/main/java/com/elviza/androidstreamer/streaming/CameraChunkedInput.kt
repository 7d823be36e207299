/*
 * Decodes an HTTP chunked body from the wrapped stream, returning only payload bytes. Both read
 * overloads call ready(), which parses the next size line whenever `remaining` reaches zero.
 */
package com.elviza.androidstreamer.streaming

import java.io.EOFException
import java.io.InputStream

internal class CameraChunkedInput(private val input: InputStream) : InputStream() {
    private var remaining = 0L
    private var started = false
    private var ended = false

    private fun ready(): Boolean {
        if (ended) return false
        if (remaining == 0L) {
            // The empty-line check after a payload is skipped only before the first chunk.
            require(!started || input.cameraLine().isEmpty()) { "Invalid HTTP chunk ending" }
            // Extensions after ';' are dropped and the size is parsed as hex, capped at
            // 67,108,864; for example, "1a;x" gives 26.
            val length = input.cameraLine().substringBefore(';').trim().toLongOrNull(16)
                ?.takeIf { it in 0L..67_108_864L }
            require(length != null) { "Invalid HTTP chunk length" }
            remaining = length
            started = true
            // A zero-size chunk ends the body, and all later reads return -1.
            if (remaining == 0L) {
                input.cameraHeaders()
                ended = true
                return false
            }
        }
        return true
    }

    override fun read(): Int {
        if (!ready()) return -1
        val value = input.read()
        if (value < 0) throw EOFException("Incomplete HTTP chunk")
        remaining--
        return value
    }

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (!ready()) return -1
        // Reads stop at the chunk boundary, so they may return fewer bytes than requested.
        val value = input.read(bytes, offset, minOf(length.toLong(), remaining).toInt())
        if (value < 0) throw EOFException("Incomplete HTTP chunk")
        remaining -= value
        return value
    }
}
