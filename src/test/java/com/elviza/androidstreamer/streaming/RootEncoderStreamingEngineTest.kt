/*
 * Drives RootEncoderStreamingEngine under Robolectric against a loopback socket and an address
 * with no stream key. Each test builds a fresh engine after installing AppText and releases it
 * afterwards. Streaming state and failures are polled with waitFor, because the engine reports
 * them asynchronously.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.AppPlatform
import com.elviza.androidstreamer.config.CameraSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RootEncoderStreamingEngineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val configuration = AppConfiguration(
        AppPlatform.SNOOKER_ON, 1L, "1", "1234", "auth-1", CameraSource.BUILT_IN,
        dualCameraSwap = false, primaryCameraZoom = 1f, secondaryCameraZoom = 1f, audioEnabled = true,
        checkRefreshSeconds = 15,
    )
    private lateinit var engine: StreamingEngine

    @Before
    fun setUp() {
        AppText.install(context)
        engine = RootEncoderStreamingEngine(context, configuration)
    }

    /**
     * Runs after every test, including a failed one, so no engine from one test is left running
     * into the next.
     */
    @After
    fun tearDown() = engine.release()

    private fun start(url: String) = engine.start(
        StreamCommand(url, 720, 0, 0, 0, 0, "", true),
        OverlayAssets(null, null, 0, 0, 0, 0),
    )

    /**
     * Checks the condition every 50 ms and gives false only once the deadline has passed with the
     * condition still false; with 10_000 it waits about ten seconds at most.
     */
    private fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(50)
        }
        return true
    }

    @Test
    fun streamsOnceTheRtmpClientConnectsAndTheServerReceivesBytes() {
        // Port 0 lets the system pick a free port, with a backlog of one, bound to loopback only.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 10_000
            start("rtmp://127.0.0.1:${server.localPort}/live/key")
            // Nothing has been accepted yet, so start alone must not report streaming.
            assertFalse(engine.isStreaming)
            server.accept().use { connection ->
                connection.soTimeout = 10_000
                // The client has written at least one byte; only then must isStreaming turn true
                // within ten seconds.
                assertTrue(connection.getInputStream().read(ByteArray(64)) > 0)
                assertTrue(waitFor(10_000) { engine.isStreaming })
            }
        }
    }

    @Test
    fun reportsANetworkErrorWhenTheRtmpClientRefusesTheAddress() {
        // An address without a stream key is not retried, unlike one where nothing listens.
        start("rtmp://localhost")
        // The failure arrives on another thread, so the test polls until failureState is set
        // before checking its value.
        assertTrue(waitFor(10_000) { engine.failureState != null })
        assertEquals(StreamerState.NETWORK_ERROR, engine.failureState)
        assertFalse(engine.isStreaming)
    }
}
