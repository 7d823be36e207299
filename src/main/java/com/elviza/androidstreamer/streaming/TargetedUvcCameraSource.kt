/*
 * Drives one chosen USB UVC camera as a video source, writing its frames into the encoder's
 * surface. start() builds a Session on a private HandlerThread, registers a USBMonitor on that
 * thread's handler and asks for permission. onDeviceOpen then lets openCandidate list the camera's
 * compressed modes and open them one at a time. H.264 frames go through a decoder; MJPEG frames
 * are drawn straight to the surface. A one-second watch loop confirms frames, applies image
 * controls, measures FPS and calls advance to move to the next mode or quirk setting. Every
 * callback checks isActive, so work queued for a stopped Session is dropped.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import com.pedro.encoder.input.sources.OrientationConfig
import com.pedro.encoder.input.sources.OrientationForced
import com.pedro.encoder.input.sources.video.VideoSource
import com.serenegiant.usb.Size
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import com.serenegiant.usb.UVCParam
import com.elviza.androidstreamer.config.CameraImageSettings
import com.elviza.androidstreamer.diagnostics.StreamingDiagnostics
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns a single selected USB camera. Each source has its own worker thread and USB monitor.
 */
class TargetedUvcCameraSource(
    private val context: Context,
    private val targetDevice: UsbDevice,
    val cameraKey: String,
    private val imageSettings: CameraImageSettings = CameraImageSettings(),
    private val onControlsReady: ((ManualCameraControls) -> Unit)? = null,
    private val preferDualUsbCompatibility: Boolean = false,
) : VideoSource() {
    /**
     * State for one start/stop cycle, so each restart begins with fresh counters and a fresh mode
     * search. frames and lastFrameAt are atomics because the frame callback writes them while
     * watch reads them on the worker.
     */
    private class Session(
        val handler: Handler,
        val worker: HandlerThread,
        val surface: Surface,
    ) {
        var monitor: USBMonitor? = null
        /**
         * Frames rendered since the current mode opened; openCandidate sets it back to zero.
         */
        val frames = AtomicLong(0)
        val lastFrameAt = AtomicLong(0)
        var controlBlock: USBMonitor.UsbControlBlock? = null
        /**
         * Volatile because renderFrame compares it against its own camera to drop frames from a
         * camera already replaced.
         */
        @Volatile var camera: UVCCamera? = null
        /**
         * Makes sure permission is asked only once per session, even when onAttach fires after
         * start has already asked.
         */
        var permissionRequested = false
        /**
         * Stays null until the first open that reaches enumeration, then stays fixed so every
         * retry walks the same list.
         */
        var candidates: List<UvcCaptureMode>? = null
        var index = 0
        /**
         * Each candidate gets two tries: first with the recommended quirks, then with bit 0x80
         * toggled.
         */
        var alternateQuirks = false
        var currentMode: UvcCaptureMode? = null
        /**
         * Frame count and time at the start of the current FPS window.
         */
        var sampleFrames = 0L
        var sampleAt = 0L
        var openedAt = 0L
        var controlsApplied = false
        /**
         * Puts the absolute focus read in applyControls back in place; closeCamera calls it before
         * the camera is destroyed.
         */
        var restoreFocus: (() -> Unit)? = null
        /**
         * Number of FPS windows in a row that fell below target.
         */
        var slowSamples = 0
        var lowFpsReported = false
        var decoder: UsbH264Decoder? = null
    }

    /**
     * Null while stopped; isRunning and isActive both read it.
     */
    @Volatile private var session: Session? = null
    private var requestedWidth = 1280
    private var requestedHeight = 720
    private var requestedFps = 30
    @Volatile var captureDescription = "Waiting for USB permission"
        private set
    @Volatile var frameAspectRatio = 16f / 9f
        private set
    @Volatile var failureReason: String? = null
        private set
    internal var audioCoordinator: UsbAudioCoordinator? = null
    @Volatile private var measuredFps = 0.0
    /**
     * Fps of the mode once at least three frames have been seen; 0 while the mode is still
     * unverified.
     */
    @Volatile var verifiedCaptureFps = 0
        private set

    val receivedFps: Double
        get() = measuredFps

    val measuredFpsLabel: String
        get() = "%.1f".format(Locale.US, measuredFps)

    /**
     * True only after 3 frames, with the last one under 3 s ago; closeCamera sets lastFrameAt to
     * 0, which makes this false.
     */
    val hasFreshFrames: Boolean
        get() = session?.let {
            it.frames.get() >= 3 &&
                SystemClock.elapsedRealtime() - it.lastFrameAt.get() < 3_000
        } ?: false

    /**
     * In dual USB mode the request is raised to at least 1920×1080, but the aspect ratio still
     * comes from the given size. For example, create(1280, 720, 30) requests 1920×1080 yet reports
     * 1.78. coerceAtLeast(1) prevents a division by zero. Non-positive sizes are stored and false
     * is returned.
     */
    override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        requestedWidth = if (preferDualUsbCompatibility) maxOf(1920, width) else width
        requestedHeight = if (preferDualUsbCompatibility) maxOf(1080, height) else height
        requestedFps = fps
        frameAspectRatio = width.toFloat() / height.coerceAtLeast(1)
        return width > 0 && height > 0 && fps > 0
    }

    /**
     * A second start while a session exists does nothing. All USB setup runs on the new worker,
     * and watch begins one second after the permission request.
     */
    @Synchronized
    override fun start(surfaceTexture: SurfaceTexture) {
        if (session != null) return
        setSurfaceTexture(surfaceTexture)
        failureReason = null
        val worker = HandlerThread("StreamON-USB-${targetDevice.deviceId}")
        worker.start()
        val active = Session(
            Handler(worker.looper),
            worker,
            Surface(surfaceTexture)
        )
        this.session = active
        active.handler.post {
            // stop may already have run before this posted block executes.
            if (!isActive(active)) return@post
            runCatching {
                val monitor = USBMonitor(
                    context.applicationContext,
                    listener(active),
                    active.handler
                )
                active.monitor = monitor
                monitor.register()
                requestDevice(active)
                active.handler.postDelayed({ watch(active) }, 1_000)
            }.onFailure { fail(active, "USB initialization failed: ${it.message}") }
        }
    }

    /**
     * Clears session first so queued callbacks see isActive false, then posts teardown behind work
     * already queued on the worker.
     */
    @Synchronized
    override fun stop() {
        val active = session ?: return
        session = null
        val finished = CountDownLatch(1)
        active.handler.post {
            try {
                closeCamera(active)
                active.controlBlock?.let { runCatching { it.close(true) } }
                runCatching { active.monitor?.destroy() }
                active.surface.release()
            } finally {
                active.worker.quitSafely()
                finished.countDown()
            }
        }
        // Waiting on the worker itself would deadlock, since the posted teardown cannot run until
        // the current call returns. On that thread it runs after stop returns.
        if (Thread.currentThread() != active.worker) {
            try {
                if (!finished.await(3, TimeUnit.SECONDS)) {
                    StreamingDiagnostics.event(cameraKey, "USB teardown exceeded 3 seconds")
                }
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Release and stop are the same, so a later start can build a new session.
     */
    override fun release() = stop()

    override fun isRunning(): Boolean = session != null

    /**
     * Forces landscape whatever the device rotation is.
     */
    override fun getOrientationConfig() = OrientationConfig(
        forceOrientation = OrientationForced.LANDSCAPE
    )

    /**
     * Each callback acts only for the target device and only while this exact Session is current.
     */
    private fun listener(active: Session) = object : USBMonitor.OnDeviceConnectListener {
        override fun onAttach(device: UsbDevice) {
            if (isTarget(device) && isActive(active)) requestDevice(active)
        }

        override fun onDeviceOpen(
            device: UsbDevice,
            ctrlBlock: USBMonitor.UsbControlBlock,
            createNew: Boolean
        ) {
            // Ignores a second open once a control block is held, so the mode search is not
            // started twice.
            if (!isTarget(device) || !isActive(active) || active.controlBlock != null) return
            active.controlBlock = ctrlBlock
            StreamingDiagnostics.event(cameraKey, "USB permission granted; opening video only")
            openCandidate(active)
        }

        override fun onDeviceClose(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock) {
            if (isTarget(device) && isActive(active)) {
                fail(active, "USB camera connection closed. Check hub power and cable.")
            }
        }

        override fun onDetach(device: UsbDevice) {
            if (isTarget(device) && isActive(active)) {
                fail(active, "USB camera disconnected. Check hub power and cable.")
            }
        }

        override fun onCancel(device: UsbDevice) {
            if (isTarget(device) && isActive(active)) {
                fail(active, "USB permission was not granted. Reopen the camera test to approve it.")
            }
        }

        override fun onError(device: UsbDevice, e: USBMonitor.USBException) {
            if (isTarget(device) && isActive(active)) {
                fail(active, "USB access failed: ${e.message}")
            }
        }
    }

    private fun requestDevice(active: Session) {
        if (active.permissionRequested) return
        active.permissionRequested = true
        StreamingDiagnostics.event(cameraKey, "Requesting USB camera access")
        active.monitor?.requestPermission(targetDevice)
    }

    /**
     * Opens the camera with the current index and quirks, checks the mode was accepted and wires
     * up frame delivery. Any exception, including the microphone check, hands the reason to
     * advance.
     */
    private fun openCandidate(active: Session) {
        if (!isActive(active) || failureReason != null) return
        val controlBlock = active.controlBlock ?: return
        runCatching {
            // Passes when no coordinator is set, because null != false.
            check(audioCoordinator?.beforeVideoChange(cameraKey) != false) {
                "USB microphone is still closing; camera reopen deferred"
            }
            var quirks = UVCCamera.getRecommendedPlatformQuirks()
            // Alternate attempts toggle the bandwidth quirk bit.
            if (active.alternateQuirks) quirks = quirks xor 0x80
            val camera = UVCCamera(UVCParam().apply { setQuirks(quirks) })
            active.camera = camera
            val openResult = camera.open(controlBlock)
            if (openResult != 0) error("USB open error $openResult")
            // Listing runs only on the first open. Each size adds its fpsList plus its default
            // fps, without duplicates; a size with fpsList [30, 15] and fps 30 gives two modes.
            if (active.candidates == null) {
                val advertised = camera.supportedSizeList.orEmpty()
                    .flatMap { size ->
                        (size.fpsList.orEmpty() + size.fps).distinct().map { fps ->
                            UvcCaptureMode(size.type, size.width, size.height, fps)
                        }
                    }
                // Recording the smooth heights is done outside dual mode only, and its failures
                // are ignored.
                if (!preferDualUsbCompatibility) {
                    runCatching {
                        SmoothFpsMemory(context).recordAdvertised(
                            cameraKey,
                            VideoEncodingPolicy.smoothHeights(advertised)
                        )
                    }
                }
                // H.264 modes the hardware decoder cannot handle are dropped, so advance never has
                // to fall back from them.
                active.candidates = UvcCapturePolicy.candidates(
                    advertised, requestedWidth, requestedHeight, requestedFps,
                    preferDualUsbCompatibility
                ).filterNot { it.isH264 && !UsbH264Decoder.supported(it) }
                val advertisedH264 = advertised.any { it.isH264 }
                val candidates = active.candidates!!
                StreamingDiagnostics.event(
                    cameraKey,
                    when {
                        candidates.any { it.isH264 } ->
                            "H.264 advertised with hardware decoder; probing real frames before verification"
                        advertisedH264 ->
                            "H.264 not usable at selected quality/hardware decoder; keeping MJPEG"
                        else ->
                            "No supported native H.264 mode advertised; keeping MJPEG"
                    }
                )
                StreamingDiagnostics.event(cameraKey, "Capture candidates: ${candidates.joinToString { it.label }}")
                // The return leaves openCandidate itself, because runCatching is inline.
                if (candidates.isEmpty()) {
                    fail(
                        active,
                        if (preferDualUsbCompatibility) {
                            "This camera has no usable 1920×1080 at 30 fps compressed mode. Dual USB requires Full HD on both cameras."
                        } else "No supported MJPEG or hardware-decodable H.264 mode. Uncompressed USB fallback is disabled."
                    )
                    return
                }
            }
            // An index past the end throws here, which sends control to advance.
            val selected = active.candidates!!.getOrNull(active.index)
                ?: error("No compressed mode remains")
            camera.setPreviewSize(
                Size(selected.type, selected.width, selected.height, selected.fps, listOf(selected.fps))
            )
            // Reads the mode back, because setPreviewSize may settle on something else. Any
            // mismatch counts as a rejection.
            val accepted = camera.previewSize
            check(
                accepted?.type == selected.type &&
                    accepted.width == selected.width && accepted.height == selected.height &&
                    accepted.fps == selected.fps
            ) { "Camera did not accept the requested compressed mode" }
            active.currentMode = accepted?.let {
                UvcCaptureMode(it.type, it.width, it.height, it.fps)
            }
            captureDescription = active.currentMode?.label ?: "Camera default mode"
            // Resets the counters so watch's 7 s and 10 s limits count from this open.
            active.frames.set(0)
            active.lastFrameAt.set(0)
            active.sampleFrames = 0
            active.openedAt = SystemClock.elapsedRealtime()
            active.sampleAt = active.openedAt
            active.slowSamples = 0
            active.lowFpsReported = false
            active.controlsApplied = false
            verifiedCaptureFps = 0
            measuredFps = 0.0
            // Counts a frame only if this camera is still the session's camera, so late frames
            // from a closed camera are ignored.
            val renderFrame = {
                if (isActive(active) && active.camera === camera) {
                    frameAspectRatio = selected.width.toFloat() / selected.height
                    active.frames.incrementAndGet()
                    active.lastFrameAt.set(SystemClock.elapsedRealtime())
                }
            }
            // For H.264 the decoder renders into the surface and calls renderFrame for each frame.
            // For MJPEG the camera draws to the surface and the callback only counts frames.
            if (selected.isH264) {
                val decoder = UsbH264Decoder(
                    selected, active.surface, renderFrame,
                    { StreamingDiagnostics.event(cameraKey, "H.264 decoder: $it; waiting for rendered frames") }
                )
                active.decoder = decoder
                camera.setFrameCallback({ frame -> decoder.offer(frame) }, 8)
            } else {
                camera.setFrameCallback({ renderFrame() }, 6)
                camera.setPreviewDisplay(active.surface)
            }
            camera.startPreview()
            StreamingDiagnostics.event(
                cameraKey,
                "Trying $captureDescription; bandwidth quirk=${quirks != 0}"
            )
        }.onFailure { advance(active, "Capture mode rejected: ${it.message}") }
    }

    /**
     * Runs every second until stop or fail. Decoder failure is checked first, then missing frames,
     * then stalled frames. Only healthy frames lead to control setup and FPS sampling.
     */
    private fun watch(active: Session) {
        if (!isActive(active) || failureReason != null) return
        val now = SystemClock.elapsedRealtime()
        if (active.camera != null) {
            val frames = active.frames.get()
            val decoderFailure = active.decoder?.failure
            if (decoderFailure != null) {
                advance(active, decoderFailure)
            } else if (frames < 3 && now - active.openedAt >= 7_000) {
                advance(active, "No USB frames in this capture mode")
            } else if (frames >= 3 && now - active.lastFrameAt.get() >= 4_000) {
                advance(active, "USB frames stopped")
            } else if (frames >= 3) {
                if (!active.controlsApplied) {
                    if (active.currentMode?.isH264 == true) {
                        captureDescription = "${active.currentMode!!.label} (decoded frames verified)"
                        StreamingDiagnostics.event(cameraKey, "Native H.264 USB capture verified by rendered frames")
                    }
                    applyControls(active)
                    verifiedCaptureFps = active.currentMode?.fps ?: 0
                }
                // Sent on every healthy tick, not only the first one.
                audioCoordinator?.videoReady(cameraKey)
                val elapsed = now - active.sampleAt
                // For example, 140 new frames over 5000 ms gives 28.0 fps.
                if (elapsed >= 5_000) {
                    measuredFps = (frames - active.sampleFrames) * 1_000.0 / elapsed
                    val measured = "%.1f".format(Locale.US, measuredFps)
                    StreamingDiagnostics.metric(cameraKey, "$captureDescription; received $measured fps")
                    active.sampleAt = now
                    active.sampleFrames = frames
                    // With a 60 fps mode and 30 requested, the target is 30, so any window under
                    // 27 fps counts. Windows in the first 10 s after opening never count.
                    val target = minOf(active.currentMode?.fps ?: requestedFps, requestedFps)
                    // Slow samples are only counted and reported; the working USB mode is not reopened.
                    if (now - active.openedAt > 10_000 && measuredFps < target * 0.90) active.slowSamples += 1 else active.slowSamples = 0
                    if (active.slowSamples >= 3 && !active.lowFpsReported) {
                        active.lowFpsReported = true
                        StreamingDiagnostics.event(cameraKey, "Capture below target FPS; keeping the working camera mode (no live resolution/USB reset). Check exposure, heat and USB bandwidth.")
                    }
                }
            }
        }
        active.handler.postDelayed({ watch(active) }, 1_000)
    }

    /**
     * Closes the current camera, picks the next attempt and reopens after 300 ms. A failed H.264
     * mode jumps straight to the MJPEG fallback. Otherwise each index is tried with normal quirks,
     * then with toggled quirks, before the index moves on.
     */
    private fun advance(active: Session, reason: String) {
        if (!isActive(active)) return
        StreamingDiagnostics.event(cameraKey, reason)
        // Read before the index changes, since it describes the mode that just failed.
        val failedH264 = active.candidates?.getOrNull(active.index)?.isH264 == true
        closeCamera(active)
        val candidates = active.candidates
        when {
            failedH264 && candidates != null -> {
                active.index = UvcCapturePolicy.mjpegFallbackIndex(candidates)
                active.alternateQuirks = false
                if (active.index < 0) {
                    fail(active, "H.264 verification failed and this camera has no usable MJPEG fallback: $reason")
                    return
                }
                StreamingDiagnostics.event(cameraKey, "H.264 rejected for this session; falling back to ${candidates[active.index].label}")
            }
            candidates == null -> {
                // Without enumerated candidates only one retry with the alternate quirks is made.
                if (active.alternateQuirks) {
                    fail(active, reason)
                    return
                }
                active.alternateQuirks = true
            }
            else -> {
                // For example, with two MJPEG candidates, index 0 fails twice, index 1 fails
                // twice, then index 2 is out of range and the search fails.
                if (!active.alternateQuirks) {
                    active.alternateQuirks = true
                } else {
                    active.alternateQuirks = false
                    active.index++
                }
                if (active.index >= candidates.size) {
                    fail(
                        active,
                        "No stable compressed USB mode. Check shared USB bandwidth, hub power and cable."
                    )
                    return
                }
            }
        }
        // Checks isActive again because stop may run during the delay.
        active.handler.postDelayed({ if (isActive(active)) openCandidate(active) }, 300)
    }

    /**
     * controlsApplied is set before the attempt, so an unsupported control is reported once
     * instead of on every watch tick.
     */
    private fun applyControls(active: Session) {
        val camera = active.camera ?: return
        val control = camera.control ?: return
        active.controlsApplied = true
        runCatching {
            // The original focus is saved only when a manual-control listener exists, so manual
            // changes can be undone on close.
            if (onControlsReady != null && control.isFocusAbsoluteEnable) {
                val focus = control.focusAbsolute
                active.restoreFocus = { control.focusAbsolute = focus }
            }
            FixedUvcCameraControls.apply(
                control,
                minOf(active.currentMode?.fps ?: requestedFps, requestedFps)
            )
            // Each manual change is posted to the worker and runs only if the same camera is still
            // open; otherwise it is cancelled.
            val controls = UvcManualCameraControls(
                control,
                cameraKey,
                imageSettings,
                requestedFps
            ) { change, cancel ->
                if (!isActive(active)) {
                    cancel()
                } else active.handler.post {
                    if (isActive(active) && active.camera === camera) change() else cancel()
                }
            }
            runCatching { CameraControlMemory(context).record(cameraKey, controls.controls) }
            onControlsReady?.invoke(controls)
            StreamingDiagnostics.event(cameraKey, "USB frames confirmed; fixed image controls applied")
        }.onFailure {
            StreamingDiagnostics.event(cameraKey, "Image control unsupported: ${it.message}")
        }
    }

    /**
     * Setting failureReason stops both openCandidate and watch. The monitor and control block stay
     * held until stop.
     */
    private fun fail(active: Session, reason: String) {
        if (!isActive(active)) return
        failureReason = reason
        captureDescription = reason
        StreamingDiagnostics.event(cameraKey, reason)
        closeCamera(active)
    }

    /**
     * Restores focus while the camera still responds, then stops preview, detaches the callback,
     * closes the decoder and destroys the camera.
     */
    private fun closeCamera(active: Session) {
        // Teardown goes on even if the microphone has not released in time.
        if (audioCoordinator?.beforeVideoChange(cameraKey) == false) {
            StreamingDiagnostics.event(cameraKey, "USB microphone release exceeded 2.5s during camera teardown")
        }
        val camera = active.camera
        active.camera = null
        runCatching { active.restoreFocus?.invoke() }
        active.restoreFocus = null
        runCatching { camera?.stopPreview() }
        runCatching { camera?.setFrameCallback(null, 6) }
        active.decoder?.close()
        active.decoder = null
        runCatching { camera?.destroy(true) }
        active.lastFrameAt.set(0)
    }

    private fun isActive(active: Session): Boolean = session === active

    /**
     * Matches on device name rather than on the UsbDevice object.
     */
    private fun isTarget(device: UsbDevice): Boolean = device.deviceName == targetDevice.deviceName
}
