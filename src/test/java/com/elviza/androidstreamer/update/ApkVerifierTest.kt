/*
 * Checks that ApkVerifier.verify refuses a downloaded APK whose size or checksum differs from the
 * release, with the app's own text as the exception message.
 */
package com.elviza.androidstreamer.update

import com.elviza.androidstreamer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ApkVerifierTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun downloadOfTheWrongSizeOrChecksumIsRefusedWithItsText() {
        // A four-byte download in the cache folder, checked against two releases.
        val file = File(context.cacheDir, "streamon-update.apk").apply { writeBytes(ByteArray(4)) }
        val release = UpdateRelease(52, "1.16.0", 24, "https://updates.example/apps/StreamON-1.16.0-release.apk", 5, "0".repeat(64))

        // The release expects 5 bytes, so the 4-byte file fails as incomplete.
        val tooShort = assertThrows(IOException::class.java) { ApkVerifier.verify(context, file, release) }
        // With the size set to 4 the length matches, so the checksum decides, and the message must
        // be the checksum text.
        val damaged = assertThrows(IOException::class.java) { ApkVerifier.verify(context, file, release.copy(bytes = 4)) }

        assertEquals(context.getString(R.string.uerr_apk_incomplete), tooShort.message)
        assertEquals(context.getString(R.string.uerr_checksum), damaged.message)
    }
}
