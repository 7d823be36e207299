/*
 * Checks that H264AccessUnit.parse reads a four-byte length prefix between 256 and 511 as a length
 * and not as a start code, while a real three-byte start code still parses.
 */
package com.elviza.androidstreamer.streaming

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class H264AccessUnitTest {
    private val idr = byteArrayOf(0x65) + ByteArray(299) { 0x11 }

    @Test
    fun aLengthPrefixedUnitOf256To511BytesIsNotTakenForAThreeByteStartCode() {
        // The prefix 0,0,1,44 is the length 300 (256 + 44), the IDR unit's size, yet its first
        // three bytes look like a start code; parse must turn it into a four-byte start code.
        val lengthPrefixed = H264AccessUnit.parse(byteArrayOf(0, 0, 1, 44) + idr)!!
        assertEquals(listOf(5), lengthPrefixed.types)
        assertArrayEquals(byteArrayOf(0, 0, 0, 1) + idr, lengthPrefixed.bytes)
        // a 3-byte start code stays one
        assertEquals(listOf(5), H264AccessUnit.parse(byteArrayOf(0, 0, 1) + idr)!!.types)
    }
}
