/*
 * Splits a multipart/x-mixed-replace body into JPEG frames, returning one frame per next() call.
 * The constructor checks the content type and extracts the boundary, stored with its "--" prefix.
 * next skips to a boundary line, reads the part headers, then either reads exactly Content-Length
 * bytes or scans for CRLF plus boundary and pushes that boundary back for the following call.
 * Every frame then goes through checked, which trims trailing padding and throws
 * MjpegBadFrameException on bad JPEG markers, while structural problems raise
 * IllegalArgumentException or EOFException.
 */
package com.elviza.androidstreamer.streaming

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream

internal class MjpegReader(private val input: InputStream, contentType: String) {
    /**
     * True only until the first boundary has been matched.
     */
    private var first = true
    init { require(contentType.substringBefore(';').trim().equals("multipart/x-mixed-replace", true)) { "Use a multipart MJPEG URL, not a camera HTML page or snapshot." } }
    /**
     * Accepts a quoted or unquoted value of 1 to 200 printable ASCII characters; boundary="frame"
     * becomes "--frame".
     */
    private var boundary = Regex("(?:^|;)\\s*boundary\\s*=\\s*(?:\"([^\"]+)\"|([^;\\s]+))", RegexOption.IGNORE_CASE)
        .find(contentType)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] } }
        ?.takeIf { it.length in 1..200 && it.all { c -> c in '!'..'~' } }?.let { "--$it" }
        ?: throw IllegalArgumentException("Missing or invalid MJPEG boundary")

    @Throws(IOException::class)
    fun next(): ByteArray {
        var line = input.cameraLine()
        var skipped = 0
        // The first part may omit the leading "--"; later parts must match the boundary exactly.
        while (line != boundary && !(first && line == boundary.removePrefix("--"))) {
            if (line == "$boundary--") throw EOFException("MJPEG stream ended")
            // Adds 2 per line for its terminator; about 16 KiB of non-boundary text before a
            // boundary rejects the stream.
            skipped += line.length + 2
            if (skipped >= 16 * 1024) throw IllegalArgumentException("MJPEG boundary not found")
            line = input.cameraLine()
        }
        // When the first part matched without "--", that bare form becomes the boundary for later
        // parts and for the terminator scan.
        if (first && line != boundary) boundary = line
        first = false
        val headers = input.cameraHeaders()
        val declaredType = headers["content-type"]?.firstOrNull()?.substringBefore(';')?.trim()
        require(declaredType == null || declaredType.equals("image/jpeg", true) || declaredType.equals("image/jpg", true)) { "MJPEG part is not JPEG" }
        // Two or more Content-Length headers are rejected rather than choosing one.
        require((headers["content-length"]?.size ?: 0) <= 1) { "Ambiguous MJPEG content length" }
        val declaredLength = headers["content-length"]?.singleOrNull()
        if (declaredLength != null) {
            val declared = declaredLength.toIntOrNull()
            // Declared length must parse and lie between 4 bytes and 4 MiB.
            require(declared != null && declared in 4..MAX_FRAME) { "MJPEG frame exceeds size limit" }
            val bytes = ByteArray(declared)
            var offset = 0
            while (offset < declared) {
                val read = input.read(bytes, offset, declared - offset)
                if (read < 0) throw EOFException("Incomplete MJPEG frame")
                offset += read
            }
            return bytes.checked()
        }
        require(input is PushbackInputStream) { "Lengthless MJPEG needs pushback input" }
        val terminator = "\r\n$boundary".toByteArray(Charsets.ISO_8859_1)
        val output = ByteArrayOutputStream()
        var match = 0
        // Bounds memory to one maximum frame plus the terminator.
        while (output.size() <= terminator.size + MAX_FRAME) {
            val byte = input.read()
            if (byte < 0) throw EOFException("Incomplete MJPEG frame")
            output.write(byte)
            // On a mismatch the match restarts at 1 if the byte is the terminator's first byte,
            // else 0; in "\r\r\n--b" the second CR restarts the match at 1.
            match = when (byte) { terminator[match].toInt() and 0xff -> match + 1; terminator[0].toInt() and 0xff -> 1; else -> 0 }
            if (match == terminator.size) {
                // Put the boundary (without the preceding CRLF) back for the next call.
                input.unread(terminator, 2, terminator.size - 2)
                // Returns the bytes before the CRLF and boundary.
                return output.toByteArray().copyOf(output.size() - terminator.size).checked()
            }
        }
        throw IllegalStateException("MJPEG frame exceeds size limit")
    }

    // Trims trailing padding bytes and verifies the JPEG SOI/EOI markers.
    private fun ByteArray.checked(): ByteArray {
        var end = size
        // Strips at most 64 trailing CR, LF, space or NUL bytes and never shortens below 4 bytes.
        while (end > 4 && size - end < MAX_TRAILING_PADDING && this[end - 1].toInt() in PADDING) end--
        require(size in 4..MAX_FRAME && this[0] == 0xff.toByte() && this[1] == 0xd8.toByte() &&
            this[end - 2] == 0xff.toByte() && this[end - 1] == 0xd9.toByte()) {
            throw MjpegBadFrameException()
        }
        // The original array is returned when nothing was trimmed.
        return if (end == size) this else copyOf(end)
    }
    companion object { const val MAX_FRAME = 4 * 1024 * 1024; private const val MAX_TRAILING_PADDING = 64; private val PADDING = setOf(0x0d, 0x0a, 0x20, 0x00) }
}
