// Stand-in for RootEncoder's Camera2Source: a built-in camera with no device behind it; while running it posts a blank frame into its texture at the requested fps, and capture requests are accepted only while it runs.
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.view.Surface

class Camera2Source(context: Context) : VideoSource() {
    @Volatile private var frames: Thread? = null
    private var front = false
    private val running get() = frames != null

    override fun create(width: Int, height: Int, fps: Int, rotation: Int) = width > 0 && height > 0 && fps > 0
    override fun start(surfaceTexture: SurfaceTexture) {
        setSurfaceTexture(surfaceTexture)
        val surface = Surface(surfaceTexture)
        frames = Thread({
            try {
                while (!Thread.interrupted()) {
                    surface.unlockCanvasAndPost(surface.lockCanvas(null))
                    Thread.sleep(1_000L / fps)
                }
            } catch (_: InterruptedException) {
            } finally {
                surface.release()
            }
        }, "Camera2Source").apply { isDaemon = true; start() }
    }
    override fun stop() { frames?.interrupt(); frames = null }
    override fun release() = stop()
    override fun isRunning() = running

    /** Flips between the back camera (the default) and the front one. */
    fun switchCamera() { front = !front }
    fun disableAutoFocus() = running
    /** There is no capture session to apply [request] to; true only while started. */
    fun setCustomRequest(request: (CaptureRequest.Builder) -> Unit) = running
    /** No capture ever completes, so [callback] is never called. */
    fun setCustomOnCaptureCompletedCallback(callback: ((CameraCaptureSession, CaptureRequest, TotalCaptureResult) -> Unit)?) {}
}
