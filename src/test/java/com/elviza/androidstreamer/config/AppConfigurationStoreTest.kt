/*
 * Checks that AppConfigurationStore round-trips a configuration through encrypted preferences and
 * enforces its limits on the way: too large a zoom and too long a camera name come back cut down.
 */
package com.elviza.androidstreamer.config

import host.AndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppConfigurationStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = AndroidKeyStore.install()

    @Test
    fun savedConfigurationLoadsBackEncryptedWithTheStoreRulesApplied() {
        val saved = AppConfiguration(
            AppPlatform.DARTS_GAME_ON, 7L, "7", "4321", "auth-7", CameraSource.USB,
            dualCameraSwap = false, primaryCameraZoom = 5f, secondaryCameraZoom = 1f, audioEnabled = true,
            checkRefreshSeconds = 15, mainCameraName = "x".repeat(45),
        )
        AppConfigurationStore(context).save(saved)

        val loaded = AppConfigurationStore(context).load()

        // Zoom 5 comes back as 3, and the 45-character camera name comes back as 40 characters,
        // while every other field must be unchanged.
        assertEquals(saved.copy(primaryCameraZoom = 3f, mainCameraName = "x".repeat(40)), loaded)
        val stored = context.getSharedPreferences("androidstreamer_secure_configuration_v2", 0).all.values
        // No raw preference value may contain the table PIN as plain text.
        assertFalse(stored.any { "4321" in it.toString() })
    }
}
