// Stand-in for RootEncoder's Camera2Source: a built-in camera. While running it opens the host's camera of its facing through
// CameraManager (on a thread of its own), makes a capture session on a surface of its texture and sets a repeating preview
// request, handing each completed capture to the custom callback; custom requests change that request, and stop closes the
// session and the camera. It also posts a blank frame into its texture at the requested fps (the camera draws nothing).
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

class Camera2Source(private val context: Context) : VideoSource() {
    @Volatile private var frames: Thread? = null
    private var front = false
    private val running get() = frames != null
    @Volatile private var camera: CameraPreview? = null
    private var onCaptureCompleted: ((CameraCaptureSession, CaptureRequest, TotalCaptureResult) -> Unit)? = null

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
        camera = CameraPreview(surface)
    }
    override fun stop() { frames?.interrupt(); frames = null; camera?.close(); camera = null }
    override fun release() = stop()
    override fun isRunning() = running

    /** Flips between the back camera (the default) and the front one. */
    fun switchCamera() { front = !front }
    fun disableAutoFocus() = setCustomRequest { it.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF) }
    /** Applies [request] to the repeating preview request and sets it again; true when the session took it. */
    fun setCustomRequest(request: (CaptureRequest.Builder) -> Unit) = camera?.setRequest(request) ?: false
    fun setCustomOnCaptureCompletedCallback(callback: ((CameraCaptureSession, CaptureRequest, TotalCaptureResult) -> Unit)?) {
        onCaptureCompleted = callback
    }

    /** The host's camera of this start: opened, previewing on [surface] and closed on its own thread. */
    private inner class CameraPreview(private val surface: Surface) : CameraCaptureSession.CaptureCallback() {
        private val thread = HandlerThread("Camera2Source camera").apply { isDaemon = true; start() }
        private val handler = Handler(thread.looper)
        @Volatile private var closed = false
        private var device: CameraDevice? = null
        private var session: CameraCaptureSession? = null
        private var request: CaptureRequest.Builder? = null

        private val configuring = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                if (closed) return session.close()
                request = session.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(surface) }
                this@CameraPreview.session = session
                setRequest {}
            }
            override fun onConfigureFailed(session: CameraCaptureSession) = session.close()
        }

        private val opening = object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                this@CameraPreview.device = device
                if (closed) return device.close()
                @Suppress("DEPRECATION")
                device.createCaptureSession(listOf(surface), configuring, handler)
            }
            override fun onDisconnected(device: CameraDevice) = device.close()
            override fun onError(device: CameraDevice, error: Int) = device.close()
        }

        init {
            val manager = context.getSystemService(CameraManager::class.java)
            val facing = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
            manager?.cameraIdList?.firstOrNull { manager.getCameraCharacteristics(it)[CameraCharacteristics.LENS_FACING] == facing }
                ?.let { manager.openCamera(it, opening, handler) }
        }

        fun setRequest(change: (CaptureRequest.Builder) -> Unit): Boolean {
            val session = session ?: return false
            val builder = request!!.also(change)
            return runCatching { session.setRepeatingRequest(builder.build(), this, handler) }.isSuccess
        }

        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            onCaptureCompleted?.invoke(session, request, result)
        }

        fun close() {
            closed = true
            handler.post { session?.close(); device?.close(); session = null }
            thread.quitSafely()
        }
    }
}
