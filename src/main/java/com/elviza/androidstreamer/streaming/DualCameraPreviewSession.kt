/*
 * Runs a local preview that composites two camera feeds into one 1280x720 frame. start() chooses a
 * primary source (the first USB device in dual-USB mode, otherwise the built-in front camera) and
 * a second USB source, prepares an RtmpStream around the primary, and attaches the split filter
 * and then the picture filter. The preview opens once the TextureView has a surface. Readiness is
 * reported through onStatus when both the primary and the second camera have delivered a frame,
 * and a delayed check names whichever camera stayed silent; stop() tears everything down and
 * resets the flags.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.SilenceAudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.rtmp.RtmpStream
import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.CameraImageSettings
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.config.PictureAdjustment

class DualCameraPreviewSession(
    private val context: Context,
    private val sourceMode: CameraSource,
    private val secondCameraOnLeft: Boolean,
    private val primaryCameraZoom: Float,
    private val secondaryCameraZoom: Float,
    private val primaryCameraMirrored: Boolean,
    private val secondaryCameraMirrored: Boolean,
    private val textureView: TextureView,
    private val imageProfiles: Map<String, CameraImageSettings> = emptyMap(),
    private val onControlsReady: ((Int, ManualCameraControls) -> Unit)? = null,
    private val onStatus: (message: String, ready: Boolean) -> Unit,
    picture: PictureAdjustment = PictureAdjustment(),
) {
    /**
     * Created once per session object and reused across start/stop cycles, so setPicture works
     * before start and the adjustment carries over when start() adds it to a new stream.
     */
    private val pictureFilter = PictureAdjustFilterRender(picture.clamped())
    /** Updates the picture adjustment of the running preview. */
    fun setPicture(picture: PictureAdjustment) = pictureFilter.setAdjustment(picture.clamped())
    /**
     * A non-null stream marks a prepared session; stop(), openPreview() and the timeout check all
     * use it as their liveness test.
     */
    private var stream: RtmpStream? = null
    private var splitFilter: DualCameraSplitFilterRender? = null
    private var primarySource: VideoSource? = null
    /**
     * Guards openPreview, which can be reached both from the surface listener and directly when
     * the view is already available.
     */
    private var previewStarted = false
    private var primaryFrameReceived = false
    private var secondCameraFrameReceived = false

    fun start() {
        val cameras = connectedUvcDevices(context)
        // Dual-USB mode needs two UVC devices; any other mode needs one, used as the second camera
        // while the primary is built-in.
        val requiredUsbCameras = if (sourceMode == CameraSource.DARTS_DUAL_USB) 2 else 1
        if (cameras.size < requiredUsbCameras) {
            onStatus(if (requiredUsbCameras == 2) AppText.get(R.string.dv_need_two) else AppText.get(R.string.dv_need_usb), false)
            return
        }

        val primarySource: VideoSource = if (sourceMode == CameraSource.DARTS_DUAL_USB) {
            targetedUvcSource(context, cameras[0], imageProfiles, { onControlsReady?.invoke(0, it) }, true)
        } else {
            builtInCameraSource(context, CameraSource.BUILT_IN_FRONT, imageProfiles, { onControlsReady?.invoke(0, it) })
        }
        // In dual-USB mode the second camera is the second connected device;
        // otherwise it is the only connected USB device.
        val secondUsb = targetedUvcSource(
            context,
            cameras[if (sourceMode == CameraSource.DARTS_DUAL_USB) 1 else 0],
            imageProfiles,
            { onControlsReady?.invoke(1, it) },
            sourceMode == CameraSource.DARTS_DUAL_USB,
        )
        // The stream is never connected here, so the checker ignores every connection callback.
        val stream = RtmpStream(context, PREVIEW_CHECKER, primarySource, SilenceAudioSource())
        // The primary is passed as a TargetedUvcCameraSource only in dual-USB mode; the safe cast
        // yields null for the built-in camera.
        val splitFilter = DualCameraSplitFilterRender(
            secondUsb,
            primarySource as? TargetedUvcCameraSource,
            secondCameraOnLeft,
            primaryCameraZoom,
            secondaryCameraZoom,
            primaryCameraMirrored,
            secondaryCameraMirrored,
            object : DualCameraSplitFilterRender.Listener {
                // Each flag is set only once, so reportReadyIfBoth fires at most twice per start
                // and reports success only on the later of the two first frames.
                override fun onSecondCameraFrameAvailable() {
                    if (!secondCameraFrameReceived) {
                        secondCameraFrameReceived = true
                        reportReadyIfBoth()
                    }
                }

                override fun onSecondCameraError(message: String) {
                    onStatus(message, false)
                }
            },
        )

        // prepareVideo can either throw or return false. Both paths release the stream and return
        // before any field is assigned, so a later stop() stays a no-op.
        val prepared = runCatching { stream.prepareVideo(WIDTH, HEIGHT, BITRATE, FPS) }
        prepared.exceptionOrNull()?.let { error ->
            stream.release()
            onStatus(error.message ?: AppText.get(R.string.dv_front_prepare_failed), false)
            return
        }
        if (!prepared.getOrThrow()) {
            stream.release()
            onStatus(AppText.get(R.string.dv_no_720), false)
            return
        }

        stream.glInterface.addFilter(splitFilter)
        stream.glInterface.addFilter(pictureFilter)
        this.stream = stream
        this.primarySource = primarySource
        this.splitFilter = splitFilter
        // Sent with ready=true although no frame has arrived yet; the final confirmation comes
        // from reportReadyIfBoth.
        onStatus(
            if (sourceMode == CameraSource.DARTS_DUAL_USB)
                AppText.get(R.string.dv_opening_two)
            else AppText.get(R.string.dv_opening_front_usb),
            true,
        )

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                openPreview()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

            // Returning true lets TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                stop()
                return true
            }

            // Called for every rendered frame; the flag check makes only the first qualifying
            // frame count.
            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                // A USB primary camera only counts once it delivers fresh frames.
                val usb = this@DualCameraPreviewSession.primarySource as? TargetedUvcCameraSource
                if (usb != null && !usb.hasFreshFrames) return
                if (!primaryFrameReceived) {
                    primaryFrameReceived = true
                    reportReadyIfBoth()
                }
            }
        }
        // If the surface already exists, onSurfaceTextureAvailable will not fire for it, so the
        // preview is opened directly.
        if (this.textureView.isAvailable) openPreview()
        // After 30 s a stopped session (stream null) is skipped. Otherwise, if the primary has
        // delivered but the second has not, the message names the second or the USB camera; if the
        // primary never delivered, it names the first USB camera or the front camera.
        this.textureView.postDelayed({
            if (this.stream == null) return@postDelayed
            if (!primaryFrameReceived || !secondCameraFrameReceived) {
                onStatus(
                    if (primaryFrameReceived)
                        if (sourceMode == CameraSource.DARTS_DUAL_USB) AppText.get(R.string.dv_second_usb_missing)
                        else AppText.get(R.string.dv_usb_missing)
                    else if (sourceMode == CameraSource.DARTS_DUAL_USB) AppText.get(R.string.dv_first_usb_missing)
                    else AppText.get(R.string.dv_front_missing),
                    false,
                )
            }
        }, PREVIEW_TIMEOUT_MS)
    }

    /**
     * Clearing the stream and listener first makes repeated calls, such as a failed openPreview
     * followed by surface destruction, return early. Each teardown step is wrapped in runCatching
     * so a failing stopPreview still leads to release.
     */
    fun stop() {
        val stream = stream ?: return
        this.stream = null
        textureView.surfaceTextureListener = null
        splitFilter?.stopSecondCamera()
        splitFilter = null
        primarySource = null
        runCatching { if (stream.isOnPreview) stream.stopPreview() }
        runCatching { stream.release() }
        previewStarted = false
        primaryFrameReceived = false
        secondCameraFrameReceived = false
    }

    private fun openPreview() {
        if (previewStarted) return
        val stream = stream ?: return
        previewStarted = true
        // On failure the flag is reset, the error is reported and the whole session is torn down;
        // stop() would also reset the flag.
        runCatching { stream.startPreview(textureView) }
            .onFailure { error ->
                previewStarted = false
                onStatus(error.message ?: AppText.get(R.string.dv_open_failed), false)
                stop()
            }
    }

    /**
     * Shared by the listener and surface callbacks; both flags must be true, so whichever arrives
     * last triggers the message.
     */
    private fun reportReadyIfBoth() {
        if (primaryFrameReceived && secondCameraFrameReceived) {
            onStatus(AppText.get(R.string.dv_both_working), true)
        }
    }

    private companion object {
        const val WIDTH = 1280
        const val HEIGHT = 720
        const val FPS = 30
        const val BITRATE = 2_500_000
        // How long to wait for both cameras before reporting a missing one.
        const val PREVIEW_TIMEOUT_MS = 30_000L
        val PREVIEW_CHECKER = object : ConnectChecker {
            override fun onAuthError() = Unit
            override fun onAuthSuccess() = Unit
            override fun onConnectionFailed(reason: String) = Unit
            override fun onConnectionStarted(url: String) = Unit
            override fun onConnectionSuccess() = Unit
            override fun onDisconnect() = Unit
            override fun onNewBitrate(bitrate: Long) = Unit
        }
    }
}
