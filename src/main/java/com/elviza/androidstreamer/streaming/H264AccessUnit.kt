/*
 * Validates one H.264 access unit and turns it into start-code form; the input may use start codes
 * or 4-byte length prefixes. parse first rewrites length prefixes into start codes on a copy. It
 * then walks the units with startCodeLength, records each NAL unit type, and keeps the last SPS
 * and PPS, each behind a 4-byte start code. Malformed, oversized or overlong input gives null
 * instead of an exception.
 */
package com.elviza.androidstreamer.streaming

object H264AccessUnit {
    /**
     * Input longer than 2,097,152 bytes is rejected before any parsing.
     */
    const val MAX_BYTES = 2 * 1024 * 1024

    data class Parsed(
        val bytes: ByteArray,
        val types: List<Int>,
        val sps: ByteArray?,
        val pps: ByteArray?,
    ) {
        /**
         * Type 5 is an IDR slice, and types 1 to 5 are coded slices, so hasPicture is false for a
         * unit that holds only parameter sets.
         */
        val isKey: Boolean get() = 5 in types
        val hasPicture: Boolean get() = types.any { it in 1..5 }
    }

    fun parse(input: ByteArray): Parsed? {
        if (input.isEmpty() || input.size > MAX_BYTES) return null
        // Start-code input is not copied, so Parsed.bytes can be the caller's own array.
        var bytes = input
        // Length-prefixed NAL units are rewritten in place to use 4-byte start codes. A length of
        // 256 to 511 begins like a 3-byte start code, so such input counts as length-prefixed
        // when its lengths end exactly at its end.
        if (startCodeLength(bytes, 0) == 0 || startCodeLength(bytes, 0) == 3 && lengthsFit(bytes)) {
            bytes = bytes.copyOf()
            var offset = 0
            while (offset < bytes.size) {
                if (bytes.size - offset < 5) return null
                var length = 0L
                // The length is big-endian: bytes 00 00 01 2C give 300, so the next unit starts
                // 304 bytes later.
                repeat(4) { length = (length shl 8) or (bytes[offset + it].toLong() and 0xffL) }
                // Together with the 5-byte minimum, this keeps every unit non-empty and inside the
                // buffer.
                if (length <= 0L || length > bytes.size - offset - 4) return null
                bytes[offset] = 0
                bytes[offset + 1] = 0
                bytes[offset + 2] = 0
                bytes[offset + 3] = 1
                offset += 4 + length.toInt()
            }
        }
        val types = mutableListOf<Int>()
        var start = 0
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        while (start < bytes.size) {
            val prefix = startCodeLength(bytes, start)
            if (prefix == 0) return null
            val headerOffset = start + prefix
            if (headerOffset >= bytes.size) return null
            val header = bytes[headerOffset].toInt() and 0xff
            val type = header and 0x1f
            if (header and 0x80 != 0 || type !in 1..23) return null
            var end = headerOffset + 1
            // A unit ends at the next 3- or 4-byte start code or at the end of the buffer.
            while (end < bytes.size && startCodeLength(bytes, end) == 0) end += 1
            if (type == 7 || type == 8) {
                val unit = bytes.copyOfRange(start, end)
                // Unit size minus the prefix is the NAL length, which must be at least 4 bytes for
                // an SPS and 2 for a PPS; the unit, prefix included, may be at most 65,536 bytes.
                if (unit.size > 65_536 || unit.size - prefix < if (type == 7) 4 else 2) return null
                val normalized = byteArrayOf(0, 0, 0, 1) + bytes.copyOfRange(headerOffset, end)
                if (type == 7) sps = normalized else pps = normalized
            }
            types += type
            if (types.size > 1024) return null
            start = end
        }
        return Parsed(bytes, types, sps, pps)
    }

    private fun lengthsFit(bytes: ByteArray): Boolean {
        var offset = 0L
        while (offset + 4 <= bytes.size) {
            // The length is read as an unsigned 32-bit value in a Long, so a huge length jumps
            // past the end and gives false instead of overflowing.
            offset += 4 + java.nio.ByteBuffer.wrap(bytes, offset.toInt(), 4).int.toLong().and(0xffffffffL)
        }
        return offset == bytes.size.toLong()
    }

    private fun startCodeLength(bytes: ByteArray, offset: Int): Int {
        return when {
            offset + 3 < bytes.size &&
                bytes[offset].toInt() == 0 &&
                bytes[offset + 1].toInt() == 0 &&
                bytes[offset + 2].toInt() == 0 &&
                bytes[offset + 3].toInt() == 1 -> 4
            offset + 2 < bytes.size &&
                bytes[offset].toInt() == 0 &&
                bytes[offset + 1].toInt() == 0 &&
                bytes[offset + 2].toInt() == 1 -> 3
            else -> 0
        }
    }
}
