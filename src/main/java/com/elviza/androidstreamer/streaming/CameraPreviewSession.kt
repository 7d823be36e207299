/*
 * Runs a local 1280x720 camera preview that never connects anywhere. start resolves the requested
 * mode to a concrete source and builds a USB or built-in video source. It wraps that source in an
 * RtmpStream with silent audio, adds zoom/mirror and picture filters, and opens the preview once
 * the TextureView's surface exists. The first usable frame reports a working status, and a delayed
 * check reports a failure if none arrives. stop tears everything down and may run more than once.
 * Top-level helpers list UVC devices, map modes, build sources, derive per-camera keys and
 * describe the selection.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.TextureView

import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.SilenceAudioSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.extrasources.CameraUvcSource
import com.pedro.library.rtmp.RtmpStream
import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.CameraImageSettings
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.config.PictureAdjustment

/**
 * onStatus gets a message and a flag: true for waiting or working states, false for failures,
 * unsupported modes and the timeout.
 */
class CameraPreviewSession(
    private val context: Context,
    private val requestedSource: CameraSource,
    private val zoomLevel: Float,
    private val mirrored: Boolean,
    private val textureView: TextureView,
    private val imageProfiles: Map<String, CameraImageSettings> = emptyMap(),
    private val onControlsReady: ((ManualCameraControls) -> Unit)? = null,
    private val onStatus: (String, Boolean) -> Unit,
    picture: PictureAdjustment = PictureAdjustment()
) {
    private var stream: RtmpStream? = null
    private var source: VideoSource? = null
    /**
     * Set by the first accepted frame, so the working status is sent once and the timeout check
     * stays quiet afterwards.
     */
    private var receivedFrame = false
    /**
     * Keeps openPreview from calling startPreview twice when both the direct availability check
     * and the surface listener reach it.
     */
    private var previewStarted = false
    /**
     * Created once and kept in the filter chain, so setPicture can change the adjustment while the
     * preview runs.
     */
    private val pictureFilter = PictureAdjustFilterRender(picture.clamped())

    /** Updates the picture colour adjustment of the running preview. */
    fun setPicture(picture: PictureAdjustment) = pictureFilter.setAdjustment(picture.clamped())

    fun start() {
        val resolved = resolveCameraSource(context, requestedSource)
        // Checked after resolving, so AUTO with no UVC device has already become BUILT_IN, and
        // only an explicit USB request fails here.
        if (resolved == CameraSource.USB && connectedUvcDevices(context).isEmpty()) {
            onStatus(AppText.get(R.string.pv_no_usb), false)
            return
        }

        val videoSource = when (resolved) {
            CameraSource.USB -> fixedFocusUvcSource(
                context,
                profiles = imageProfiles,
                onControlsReady = onControlsReady
            )
            CameraSource.BUILT_IN, CameraSource.BUILT_IN_FRONT, CameraSource.AUTO,
            CameraSource.DARTS_DUAL, CameraSource.DARTS_DUAL_USB ->
                builtInCameraSource(context, resolved, imageProfiles, onControlsReady)
            // IP cameras are not previewed by this session. The status points elsewhere, and no
            // stream is created.
            CameraSource.IP_CAMERA -> {
                onStatus(AppText.get(R.string.pv_use_ip_test), false)
                return
            }
        }
        val preview = RtmpStream(context, PREVIEW_CHECKER, videoSource, SilenceAudioSource())
        source = videoSource
        // prepareVideo can throw or return false. Both paths release the unused stream and report,
        // leaving stream null and scheduling no timeout.
        val prepared = runCatching { preview.prepareVideo(1280, 720, 2_500_000, 30) }
        prepared.exceptionOrNull()?.let { error ->
            preview.release()
            onStatus(error.message ?: AppText.get(R.string.pv_prepare_failed), false)
            return
        }

        if (!prepared.getOrThrow()) {
            preview.release()
            onStatus(AppText.get(R.string.pv_no_720), false)
            return
        }

        // The zoom filter is added for zoom above 1x, for mirroring, or for any targeted UVC
        // source, which is handed to the filter. For example, zoom 1.0, unmirrored, on a built-in
        // camera adds only the picture filter.
        if (zoomLevel > 1f || mirrored || videoSource is TargetedUvcCameraSource) {
            preview.glInterface.addFilter(CameraZoomFilterRender(
                zoomLevel,
                mirrored,
                videoSource as? TargetedUvcCameraSource
            ))
        }
        preview.glInterface.addFilter(pictureFilter)
        // stream is set only after preparation succeeds. openPreview, stop and the timeout all
        // treat a null stream as not running.
        stream = preview

        onStatus(
            when (resolved) {
                CameraSource.USB -> AppText.get(R.string.pv_waiting_usb)
                CameraSource.BUILT_IN_FRONT -> AppText.get(R.string.pv_opening_front)
                else -> AppText.get(R.string.pv_opening_rear)
            },
            true
        )
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                openPreview()
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            // Losing the surface ends the session. Returning true tells the TextureView it may
            // release the SurfaceTexture.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                stop()
                return true
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                val target = source as? TargetedUvcCameraSource
                // For a targeted UVC source, updates are ignored until it reports hasFreshFrames,
                // so only its real frames count as working.
                if (target != null && !target.hasFreshFrames) return
                if (!receivedFrame) {
                    receivedFrame = true
                    // The UVC capture description, when present, is put into the working message.
                    // Otherwise a generic message is used.
                    val label = target?.captureDescription
                    onStatus(
                        label?.let { AppText.get(R.string.pv_working_usb, it) }
                            ?: AppText.get(R.string.pv_working),
                        true
                    )
                }
            }
        }
        // A listener set after the surface already exists gets no availability callback, so the
        // preview is opened directly here.
        if (textureView.isAvailable) openPreview()
        // After 25 seconds, a still-running session with no accepted frame reports the UVC
        // source's failure reason if it has one, or else a still-testing message. A stopped
        // session stays silent.
        textureView.postDelayed({
            if (stream != null && !receivedFrame) {
                val error = (source as? TargetedUvcCameraSource)?.failureReason
                onStatus(error ?: AppText.get(R.string.pv_still_testing), false)
            }
        }, PREVIEW_TIMEOUT_MS)
    }

    fun stop() {
        // Clearing stream first makes repeated calls return early. This includes calls from
        // onSurfaceTextureDestroyed and from openPreview's failure path.
        val running = stream ?: return
        stream = null
        // Detaching the listener stops later surface callbacks from reopening the preview or
        // calling stop again.
        textureView.surfaceTextureListener = null
        // Each teardown step is wrapped on its own, so a failing stopPreview still lets release
        // run.
        runCatching { if (running.isOnPreview) running.stopPreview() }
        runCatching { running.release() }
        previewStarted = false
        source = null
    }

    private fun openPreview() {
        if (previewStarted) return
        val running = stream ?: return
        // Set before startPreview is called. On failure the flag is cleared and the session is
        // stopped, which nulls stream so later calls return early.
        previewStarted = true
        runCatching { running.startPreview(textureView) }
            .onFailure { error ->
                previewStarted = false
                onStatus(error.message ?: AppText.get(R.string.pv_open_failed), false)
                stop()
            }
    }

    private companion object {
        const val PREVIEW_TIMEOUT_MS = 25_000L
        /**
         * The preview never connects, so every connection callback is ignored.
         */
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

/**
 * Returns every attached device with at least one video-class interface, sorted by device name so
 * positions match across calls while the same devices stay attached. Any exception while reading
 * the list yields an empty list.
 */
fun connectedUvcDevices(context: Context): List<UsbDevice> {
    val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
    return runCatching {
        manager.deviceList.values
            .filter { device ->
                (0 until device.interfaceCount).any { index ->
                    device.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_VIDEO
                }
            }
    }.getOrDefault(emptyList())
        .sortedBy { it.deviceName }
}

/**
 * AUTO prefers USB whenever any UVC device is attached. Dual modes map to the front camera, and
 * other modes pass through unchanged.
 */
fun resolveCameraSource(
    context: Context,
    requestedSource: CameraSource
): CameraSource = when (requestedSource) {
    CameraSource.AUTO -> {
        if (connectedUvcDevices(context).isNotEmpty()) CameraSource.USB else CameraSource.BUILT_IN
    }
    // Dual modes preview through the front camera
    CameraSource.DARTS_DUAL,
    CameraSource.DARTS_DUAL_USB -> CameraSource.BUILT_IN_FRONT
    else -> requestedSource
}

/**
 * Picks the device at index in the sorted UVC list. Only when no device exists there does it fall
 * back to a plain CameraUvcSource.
 */
fun fixedFocusUvcSource(
    context: Context,
    index: Int = 0,
    profiles: Map<String, CameraImageSettings> = emptyMap(),
    onControlsReady: ((ManualCameraControls) -> Unit)? = null
): VideoSource {
    val device = connectedUvcDevices(context).getOrNull(index)
    if (device != null) {
        targetedUvcSource(context, device, profiles, onControlsReady)?.let { source ->
            return source
        }
    }
    return CameraUvcSource()
}

fun uvcCameraKey(context: Context, device: UsbDevice): String {
    // Position among connected cameras of the same model, so identical cameras get distinct keys
    val sameModelIndex = connectedUvcDevices(context)
        .filter { it.vendorId == device.vendorId && it.productId == device.productId }
        .indexOfFirst { it.deviceName == device.deviceName }
        .coerceAtLeast(0)
    // Example: two identical cameras with vendor 1234 and product 5678 get keys usb:1234:5678:0
    // and usb:1234:5678:1 in device-name order. A device not in the list uses index 0.
    return "usb:${device.vendorId}:${device.productId}:$sameModelIndex"
}

internal fun targetedUvcSource(
    context: Context,
    device: UsbDevice,
    profiles: Map<String, CameraImageSettings>,
    onControlsReady: ((ManualCameraControls) -> Unit)? = null,
    preferDualUsbCompatibility: Boolean = false
): TargetedUvcCameraSource {
    // The image profile is looked up by this key. A camera with no saved profile gets default
    // CameraImageSettings.
    val cameraKey = uvcCameraKey(context, device)
    return TargetedUvcCameraSource(
        context.applicationContext,
        device,
        cameraKey,
        profiles[cameraKey] ?: CameraImageSettings(),
        onControlsReady,
        preferDualUsbCompatibility
    )
}

internal fun builtInCameraSource(
    context: Context,
    source: CameraSource,
    profiles: Map<String, CameraImageSettings> = emptyMap(),
    onControlsReady: ((ManualCameraControls) -> Unit)? = null
): Camera2Source = Camera2Source(context).also { camera ->
    if (source == CameraSource.BUILT_IN_FRONT) {
        // The front camera is reached by switching after construction. Every other mode keeps the
        // camera Camera2Source opens with.
        camera.switchCamera()
    }
    installFixedBuiltInCameraControls(context, camera, profiles, onControlsReady)
}

fun cameraSourceDescription(
    context: Context,
    requestedSource: CameraSource
): String {
    val usbDevices = connectedUvcDevices(context)
    // Branches are checked in order, so explicit modes are settled before the USB and AUTO cases.
    // For example, DARTS_DUAL_USB with one UVC device reports missing cameras, because two are
    // needed.
    return when {
        requestedSource == CameraSource.IP_CAMERA -> context.getString(R.string.cs_ip)
        requestedSource == CameraSource.BUILT_IN -> context.getString(R.string.cs_rear)
        requestedSource == CameraSource.BUILT_IN_FRONT -> context.getString(R.string.cs_front)
        requestedSource == CameraSource.DARTS_DUAL && usbDevices.isEmpty() -> context.getString(R.string.cs_darts_dual_no_usb)
        requestedSource == CameraSource.DARTS_DUAL -> context.getString(R.string.cs_darts_dual)
        requestedSource == CameraSource.DARTS_DUAL_USB && usbDevices.size < 2 -> context.getString(R.string.cs_dual_usb_missing)
        requestedSource == CameraSource.DARTS_DUAL_USB -> context.getString(R.string.cs_dual_usb)
        usbDevices.isEmpty() && requestedSource == CameraSource.USB -> context.getString(R.string.cs_usb_none)
        usbDevices.isEmpty() -> context.getString(R.string.cs_auto_none)
        else -> {
            // Only the first listed device is named. Manufacturer and product are joined, and a
            // blank result or an exception falls back to a vendor/product-id label.
            val device = usbDevices.first()
            val name = runCatching {
                listOfNotNull(device.manufacturerName, device.productName).joinToString(" ")
            }.getOrDefault("")
                .ifBlank { context.getString(R.string.cs_usb_fallback_name, device.vendorId, device.productId) }
            if (requestedSource == CameraSource.AUTO) context.getString(R.string.cs_detected_auto, name) else context.getString(R.string.cs_detected, name)
        }
    }
}
