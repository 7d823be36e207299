/*
 * Turns a protobuf wire-format crash record into a short text summary: signal, abort text,
 * crashing thread name and up to 16 frames. Fields eagerly indexes one message's varint and
 * length-delimited fields. Nested messages are parsed only when requested, from byte ranges of the
 * same array. Any failure, including empty or oversized input, returns a fixed fallback line
 * instead of throwing.
 */
package com.elviza.androidstreamer.diagnostics

internal object NativeCrashSummary {
    const val MAX_BYTES = 2 * 1024 * 1024

    fun parse(bytes: ByteArray): String {
        return try {
            require(bytes.size in 1..MAX_BYTES)
            val tombstone = Fields(bytes, 0, bytes.size)
            val crashThreadId = tombstone.number(6)
            val signal = tombstone.message(10)
            // The crashing thread is the first field-16 entry whose field 1 equals crashThreadId.
            // If none matches, the thread line has an empty name and no frames are printed.
            val crashingThread = tombstone.messages(16)
                .firstNotNullOfOrNull { if (it.number(1) == crashThreadId) it.message(2) else null }
            buildString {
                appendLine(
                    "Native signal: ${signal?.text(2).orEmpty()} (${signal?.number(1)}), " +
                        "${signal?.text(4).orEmpty()}",
                )
                tombstone.text(14).takeIf(String::isNotBlank)?.let { appendLine("Abort: ${it.take(1000)}") }
                appendLine("Crashing thread: ${crashingThread?.text(2).orEmpty()} (tid=$crashThreadId)")
                // Field 1 of each frame is printed in hex after the module's file name, so 4096
                // appears as +0x1000. The text is cut to 200 characters and followed by field 5.
                crashingThread?.messages(4)?.take(16)?.forEachIndexed { index, frame ->
                    val module = frame.text(6).substringAfterLast('/')
                    appendLine(
                        "#$index $module+0x${frame.number(1).toString(16)} " +
                            "${frame.text(4).take(200)}+${frame.number(5)}",
                    )
                }
            }.let(StreamingDiagnostics::sanitize).take(6000)
        } catch (e: Exception) {
            "Native trace unavailable, too large or not a recognized tombstone; see process exit reason."
        }
    }

    /** Minimal protobuf wire-format reader over a slice of [bytes]. */
    private class Fields(private val bytes: ByteArray, start: Int, private val end: Int) {
        private data class Field(val id: Int, val wire: Int, val value: Long = 0, val from: Int = 0, val to: Int = 0)
        private val fields = mutableListOf<Field>()
        private var position = start

        init {
            while (position < end) {
                // Caps stored fields per message at 16,384, so corrupt input cannot grow the list
                // without bound.
                require(fields.size < 16_384)
                val tag = varint()
                val id = (tag ushr 3).toInt()
                // Rejects field number 0 and numbers above the protobuf maximum of 2^29 - 1.
                require(id > 0 && tag ushr 3 <= 0x1fff_ffff)
                val wire = (tag and 7).toInt()
                when (wire) {
                    0 -> fields += Field(id, wire, varint())
                    // Fixed 64-bit and 32-bit fields are skipped rather than stored, so number()
                    // never returns them.
                    1, 5 -> {
                        val length = if (wire == 1) 8 else 4
                        require(end - position >= length)
                        position += length
                    }
                    2 -> {
                        // The length must fit in the rest of the slice. This also rejects a
                        // negative Long produced by a 10-byte varint.
                        val length = varint(); require(length in 0..(end - position).toLong())
                        fields += Field(id, wire, from = position, to = position + length.toInt())
                        position += length.toInt()
                    }
                    else -> throw IllegalStateException("Unsupported protobuf wire type")
                }
            }
        }

        private fun varint(): Long {
            var result = 0L
            repeat(10) { shift ->
                require(position < end)
                val value = bytes[position++].toInt() and 0xff
                // The tenth byte lands at shift 63 and may only hold bit 63, so anything wider
                // than 64 bits fails.
                require(shift != 9 || value <= 1)
                result = result or ((value and 0x7f).toLong() shl (shift * 7))
                if (value and 0x80 == 0) return result
            }
            error("Invalid varint")
        }

        /**
         * The first matching field wins. A missing field gives 0 or an empty string, and text
         * decodes at most 2,048 bytes.
         */
        fun number(id: Int): Long = fields.firstOrNull { it.id == id && it.wire == 0 }?.value ?: 0
        fun text(id: Int): String = fields.firstOrNull { it.id == id && it.wire == 2 }
            ?.let { String(bytes, it.from, minOf(it.to - it.from, 2048), Charsets.UTF_8) }.orEmpty()

        fun messages(id: Int): Sequence<Fields> = fields.asSequence()
            .filter { it.id == id && it.wire == 2 }
            .map { Fields(bytes, it.from, it.to) }

        fun message(id: Int): Fields? = messages(id).firstOrNull()
    }
}
