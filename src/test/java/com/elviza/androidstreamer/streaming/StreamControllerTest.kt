/*
 * Runs a StreamController with a fake engine and a fake API to check how camera scenes reach the
 * engine. The API gives the scene as a numbered pair, which the test swaps while the controller
 * polls on its own, and the engine records every selectScene call. Scores always fail and no scene
 * exists until one is set. The timing rests on sleeps of 2.5 s and 1.5 s, so the check depends on
 * the controller polling within those times.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.AppPlatform
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.overlay.ScoreSnapshot
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StreamControllerTest {
    private val configuration = AppConfiguration(
        AppPlatform.SNOOKER_ON, 7L, "7", "4321", "auth-7", CameraSource.BUILT_IN,
        dualCameraSwap = false, primaryCameraZoom = 1f, secondaryCameraZoom = 1f, audioEnabled = false,
        checkRefreshSeconds = 15,
    )

    @Test
    fun theCameraSceneOfAnActiveStreamReachesTheEngineOncePerNumber() {
        // Null until the test sets it, so cameraScene at first reports no scene; the Int is the
        // number that marks a new request.
        val scene = AtomicReference<Pair<Int, CameraScene>?>()
        val selected = CopyOnWriteArrayList<CameraScene>()
        val engine = object : StreamingEngine {
            // Volatile, because start sets it and the controller may read isStreaming from another
            // thread.
            @Volatile var started = false
            override val isStreaming get() = started
            override val isStarting get() = false
            override fun start(command: StreamCommand, overlays: OverlayAssets) { started = true }
            override fun updateOverlays(overlays: OverlayAssets) = Unit
            override fun selectScene(scene: CameraScene) { selected += scene }
            override fun stop() { started = false }
            override fun release() = Unit
        }
        val api = object : StreamingApi {
            override fun streamCommand() = StreamCommand.parse("key1,720,0,0,0,0,,0")
            override fun scoreRevision() = ""
            override fun scorePng() = ByteArray(0)
            override fun logoPng() = ByteArray(0)
            // Throws on every call, so scenes must still reach the engine while score reads fail.
            override fun scoreSnapshot(): ScoreSnapshot = throw IOException("no score")
            override fun cameraScene(showing: String) = scene.get()
            override fun reportStatus(status: String) = Unit
        }
        val controller = StreamController(RuntimeEnvironment.getApplication(), configuration, {}, engine, api)
        controller.start()
        try {
            val pip = CameraScene(0, 1)
            scene.set(1 to pip)
            // cameraScene returns the same pair on every poll during this wait, yet selectScene
            // must have run once.
            Thread.sleep(2_500)
            assertEquals(listOf(pip), selected)
            // Same scene, new number: it must be selected again, so repeats are told apart by the
            // number, not by the scene.
            scene.set(2 to pip)
            Thread.sleep(1_500)
            assertEquals(listOf(pip, pip), selected)
        } finally {
            // Stops the controller's polling even when an assertion fails.
            controller.stop()
        }
    }
}
