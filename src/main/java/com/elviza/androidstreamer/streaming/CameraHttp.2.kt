package com.elviza.androidstreamer.streaming

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.util.LinkedHashMap
import java.util.Locale

internal fun InputStream.cameraLine(limit: Int = 4096): String {
    val bytes = ByteArrayOutputStream()
    while (true) {
        val value = read()
        if (value < 0) throw EOFException("Camera connection ended")
        if (value == '\n'.code) {
            // ISO-8859-1 maps each byte to one char; a trailing CR is dropped.
            return bytes.toString(Charsets.ISO_8859_1.name()).removeSuffix("\r")
        }
        // More than limit bytes before the LF throws.
        if (bytes.size() >= limit) break
        bytes.write(value)
    }
    throw IllegalArgumentException("Camera header too large")
}

internal fun InputStream.cameraHeaders(): Map<String, List<String>> {
    val headers = LinkedHashMap<String, MutableList<String>>()
    var total = 0
    while (true) {
        val line = cameraLine()
        // Adds 2 for CRLF even if only LF arrived; the blank line counts too.
        total += line.length + 2
        require(total <= 16384) { "Camera headers too large" }
        if (line.isEmpty()) break
        val separator = line.indexOf(':')
        require(separator > 0) { "Invalid camera header" }
        // Names are lowercased; repeated headers keep every value in order.
        val name = line.substring(0, separator).trim().lowercase(Locale.ROOT)
        headers.getOrPut(name) { ArrayList() }.add(line.substring(separator + 1).trim())
    }
    return headers
}
