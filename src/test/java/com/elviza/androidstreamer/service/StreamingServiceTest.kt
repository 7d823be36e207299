/*
 * Runs StreamingService against a local PlatformServer whose per-table files steer it. stream.txt
 * holds the stream command and settings.json the remote settings. The server writes what the
 * service reports into status.log and settings-reports.log. Tests write a file, then poll the logs
 * with real sleeps, because the service contacts the server on its own schedule rather than the
 * test's looper.
 */
package com.elviza.androidstreamer.service

import android.app.NotificationManager
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.AppConfigurationStore
import com.elviza.androidstreamer.config.AppPlatform
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.streaming.StreamerState
import host.AndroidKeyStore
import host.PlatformServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamingServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    // Table 7 of the stand-in's sample accounts; no audio (Robolectric grants no microphone).
    private val configuration = AppConfiguration(
        AppPlatform.SNOOKER_ON, 7L, "7", "4321", "auth-7", CameraSource.BUILT_IN,
        dualCameraSwap = false, primaryCameraZoom = 1f, secondaryCameraZoom = 1f, audioEnabled = false,
        checkRefreshSeconds = 15,
    )

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() {
        AndroidKeyStore.install()
        AppConfigurationStore(context).save(configuration)
    }

    @Test
    fun aStreamCommandFromThePlatformStreamsAndAnEmptyOneStopsIt() = serve { table ->
        File(table, "stream.txt").writeText("rtmp://a.rtmp.youtube.com/live/key1,720,0,0,0,0,,0")
        val service = Robolectric.buildService(StreamingService::class.java).create().startCommand(0, 1)
        try {
            // status.php hears the state after each poll of stream.php (every 15 s): starting, then streaming.
            assertTrue(waitFor(25_000) { statuses(table).lastOrNull() == "streaming" })
            assertEquals(listOf("starting", "streaming"), statuses(table))
            // rtmp.log sits beside the table folder, and its first entry must record the
            // connection being opened.
            assertTrue(File(table.parentFile, "rtmp.log").readText().startsWith("#1 open"))
            assertEquals(StreamerState.STREAMING, StreamingStateBridge.lastState(context))
            val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
            // Exactly one notification may exist, and its title must show the streaming state.
            assertEquals("Stream: Streaming live", shadowOf(notifications.allNotifications.single()).contentTitle)

            File(table, "stream.txt").writeText("")
            assertTrue(waitFor(20_000) { statuses(table).lastOrNull() == "off" })
            assertEquals(StreamerState.STOPPED, StreamingStateBridge.lastState(context))
        } finally {
            // destroy runs in finally, so a failed assertion still stops the service before serve
            // closes the server.
            service.destroy()
        }
    }

    @Test
    fun aNewerSettingsRevisionIsAppliedSavedAndAcknowledgedAndAnEqualOneIgnored() = serve { table ->
        RemoteSettingsSync(context).markApplied(configuration, 1, "")
        File(table, "settings.json").writeText("""{"revision":2,"settings":{"hevcEnabled":false}}""")

        val applied = StreamingService.syncSettings(context, configuration)
        assertEquals(configuration.copy(hevcEnabled = false), applied)
        assertEquals(applied, AppConfigurationStore(context).load())

        // A second sync against the same revision returns null. The reports log's last line then
        // acknowledges revision 2, while its first line does not.
        assertNull(StreamingService.syncSettings(context, applied!!))
        val reports = File(table, "settings-reports.log").readLines()
        assertTrue(reports.last().contains("\"appliedRevision\":2"))
        assertFalse(reports.first().contains("\"appliedRevision\":2"))
    }

    /** Runs [test] with the platform stand-in's sample accounts; it gets table 7's folder. */
    private fun serve(test: (File) -> Unit) {
        val dir = folder.newFolder("platform")
        PlatformServer(dir).start().use { test(File(dir, "table-7").apply { mkdirs() }) }
    }

    private fun statuses(table: File) =
        File(table, "status.log").takeIf { it.isFile }?.readLines()?.map { it.substringAfterLast(' ') }.orEmpty()

    private fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // A timeout returns false instead of throwing, so the caller's assertTrue reports the
            // failure.
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(100)
        }
        return true
    }
}
