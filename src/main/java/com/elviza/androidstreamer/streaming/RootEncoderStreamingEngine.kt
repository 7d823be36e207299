/*
 * Runs a live RTMP broadcast, or a local encoding test into a preview, from a chosen camera and
 * audio input. startPipeline picks the video and audio sources from the configuration. It then
 * prepares hardware video encoding by trying output heights and encoding plans in order, prepares
 * audio, starts the stream and schedules a two-second health loop. The connection checker, the
 * codec and render callbacks and the health loop each capture a generation number, and stop()
 * increments it, so work from an older pipeline does nothing. The synchronized entry points, the
 * health loop and the 30 fps restart thread all lock the engine itself, so starts, scene changes
 * and stops never interleave. The first recorded failure sticks until stop(), while a failing
 * extra camera only drops the scene back to the main camera.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.os.SystemClock
import android.view.TextureView
import com.pedro.common.ConnectChecker
import com.pedro.encoder.CodecErrorCallback
import com.pedro.encoder.TimestampMode
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.audio.SilenceAudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.encoder.utils.CodecUtil
import com.pedro.extrasources.CameraUvcSource
import com.pedro.library.view.RenderErrorCallback
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.config.ExtraCameraSource
import com.elviza.androidstreamer.config.cameraNames
import com.elviza.androidstreamer.config.delayFor
import com.elviza.androidstreamer.config.usesMultiCamera
import com.elviza.androidstreamer.diagnostics.ProcessExitDiagnostics
import com.elviza.androidstreamer.diagnostics.StreamingDiagnostics
import com.elviza.androidstreamer.overlay.NativeScoreRenderer
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

class RootEncoderStreamingEngine(
    private val context: Context,
    private val configuration: AppConfiguration
) : StreamingEngine {
    /**
     * Set while the RTMP session is being opened or a retry is pending; startPipeline sets it just
     * before startStream, and onConnectionSuccess clears it.
     */
    private val connecting = AtomicBoolean(false)
    /**
     * True only between onConnectionSuccess and a disconnect, a scheduled reconnect or stop(); the
     * upload, bitrate and diagnostics parts of the health loop run only while it is set.
     */
    private val connected = AtomicBoolean(false)
    /**
     * Draws native score bitmaps at the output height; release() closes it, so it lives as long as
     * the engine and not only one pipeline.
     */
    private val nativeScoreRenderer = NativeScoreRenderer(context)
    /**
     * The prepared encoder of the current pipeline; it is null until both video and audio
     * prepared, and again after stop(). The health loop exits when it no longer matches its own
     * stream.
     */
    @Volatile private var stream: MonitoredRtmpStream? = null
    /**
     * Set by configuredMicrophoneSource; cleared when audio falls back to silence or on stop().
     */
    private var microphone: AudioSyncMicrophoneSource? = null
    /**
     * Kept so that the 30 fps fallback can restart with the same request and so overlay positions
     * can be scaled; only release() clears them.
     */
    private var currentCommand: StreamCommand? = null
    private var currentOverlays: OverlayAssets? = null
    /**
     * Built lazily by applyOverlays and dropped whenever the camera filter chain changes, so that
     * the next applyOverlays rebuilds it on the new chain.
     */
    private var compositor: StreamCompositorFilterRender? = null
    /**
     * Change-detection state for applyOverlays: the last native score key, layout and PNG bytes
     * that were submitted. stop() resets all four so that a new pipeline redraws everything.
     */
    private var lastNativeScoreKey: String? = null
    private var appliedOverlayLayout: OverlayLayout? = null
    private var lastScoreData: ByteArray? = null
    private var lastLogoData: ByteArray? = null
    /**
     * Elapsed-realtime time of the last nonzero fps report from the encoder; 0 means no frame yet,
     * which keeps isStreaming false.
     */
    @Volatile private var lastEncodedFrameAt = 0L
    @Volatile private var lastEncodedFps = 0
    /**
     * Single daemon thread running the health loop; replaced on each start and shut down by
     * stop().
     */
    private var healthWorker: ScheduledExecutorService? = null
    /**
     * Only recordFailure sets this, and only when it is still null; stop() is the only reset.
     */
    @Volatile private var failure: StreamerState? = null
    @Volatile private var failureAttention = false
    /**
     * Human-readable status; the health loop rewrites it each run while connected, and
     * recordFailure overwrites it with the failure reason.
     */
    @Volatile var testSummary = "Preparing camera and encoders…"
        private set
    /** Incremented on every stop; callbacks from an older pipeline are ignored. */
    private val generation = AtomicLong()
    /**
     * Number of reconnects scheduled since the last successful connection; it selects the entry in
     * RTMP_RECONNECT_DELAYS_MS.
     */
    private val reconnectAttempts = AtomicInteger()
    /**
     * Baseline for the audio, encoder and upload stall timers, so silence before the connection
     * came up is not counted; stop() does not reset it.
     */
    private var connectedAt = 0L
    /**
     * True while the RTMP client has a retry pending, which pauses the send-stall check.
     */
    @Volatile private var reconnectScheduled = false
    /**
     * Starts at -1 so that the first byte-count sample always differs and counts as progress.
     */
    @Volatile private var lastBytesSent = -1L
    @Volatile private var lastSendProgressAt = 0L
    private var localTest = false
    /**
     * Set once audio has switched to silence, either at start because the microphone could not be
     * opened or later by continueWithSilentAudio; stop() resets it.
     */
    @Volatile private var silentFallback = false
    /**
     * Coordinator of the current microphone, kept so that USB cameras opened later by
     * cameraVideoSource share it.
     */
    private var sourceAudioCoordinator: UsbAudioCoordinator? = null
    private var ipAudio: IpCameraAudioSource? = null
    /**
     * Defaults until a candidate plan prepares; they then hold the height, fps, bitrate and
     * encoding actually in use.
     */
    private var outputHeight = 720
    private var outputFps = 30
    private var outputBitrate = VideoEncodingPolicy.bitrate(720, 30)
    @Volatile private var outputEncoding = VideoEncoding.AVC_DEFAULT
    /** Remembers which USB cameras deliver 60 fps at which output height. */
    private val smoothFpsMemory = SmoothFpsMemory(context)
    /** Appended to the test summary when a local test finds the camera below 60 fps. */
    private var smoothFpsNote = ""
    /** Consecutive health samples in which camera delivery stayed below smooth fps, see [VideoEncodingPolicy.deliveryBelowSmoothFps]. */
    private var smoothFpsLowSamples = 0
    /**
     * Makes checkSmoothFps act at most once per pipeline; stop() resets it.
     */
    private var smoothFpsFallbackScheduled = false
    /**
     * Starts the grace period of cameraReady and the first-frame timeout of checkCameras; only a
     * primary camera change in applyScene sets it.
     */
    private var cameraSwitchedAt = 0L
    private var twoCameraStartedAt = 0L
    /**
     * Written by the callback of the current TwoCameraFilterRender and read by checkCameras on the
     * next health run.
     */
    @Volatile private var twoCameraError: String? = null
    private val multiCamera = configuration.usesMultiCamera
    /** The scene last asked for by [selectScene]. */
    @Volatile private var desiredScene = CameraScene.MAIN
    /**
     * Index of the camera feeding the stream: 0 is the main camera, and higher values are extra
     * cameras ordered by slot.
     */
    private var primaryIndex = 0
    /**
     * Index of the camera shown by twoCameraFilter, or -1 when none is shown.
     */
    private var twoCameraIndex = -1
    private var twoCameraFilter: TwoCameraFilterRender? = null
    /**
     * Cameras the scene planner must skip; selectScene clears it, so a new user choice retries
     * every camera. It survives stop().
     */
    private val failedCameras = mutableSetOf<Int>()
    private val recorder = LocalRecorder(context)

    override val failureState: StreamerState? get() = failure
    override val failureNeedsAttention: Boolean get() = failure != null && failureAttention
    override val audioFallback: Boolean get() = silentFallback

    /**
     * Level of the IP camera audio takes precedence over the phone microphone; 0 when neither
     * exists.
     */
    val microphoneLevel: Int get() = ipAudio?.levelPercent ?: microphone?.levelPercent ?: 0
    override val overlayFailure: Boolean get() = compositor?.score?.hasUploadFailure() == true

    /** Within the grace period after a camera switch the picture counts as ready; after it,
     *  every active camera must be delivering fresh frames. */
    private val cameraReady: Boolean
        get() {
            // A source of any other type makes the matching check below null, and "!= false"
            // counts that as ready. For example, a built-in camera with no second camera is always
            // ready.
            val source = stream?.videoSource
            val startedAt = cameraSwitchedAt
            // cameraSwitchedAt stays 0 until a switch happens, so at start the grace period has
            // already passed and fresh frames are required at once.
            if (SystemClock.elapsedRealtime() - startedAt < CAMERA_SWITCH_GRACE_MS) return true
            val uvcReady = (source as? TargetedUvcCameraSource)?.hasFreshFrames != false
            val ipReady = (source as? IpCameraVideoSource)?.hasFreshFrames != false
            // In dual mode the picture also waits for the split filter to report a fresh second
            // frame.
            val dualReady = !dualCameraActive || dualCameraFilter?.hasFreshSecondCameraFrame() == true
            return uvcReady && ipReady && dualReady
        }

    private val audioReady: Boolean
        get() {
            // With IP audio, both raw PCM and encoded audio from the stream must be under 3 s old.
            // With no microphone at all, audio is silent and counts as ready. A phone microphone
            // must also have a verified route.
            val now = SystemClock.elapsedRealtime()
            ipAudio?.let { audio ->
                return audio.lastPcmAt > 0 && now - audio.lastPcmAt < 3_000 &&
                    stream?.lastAudioAt?.takeIf { it > 0 }?.let { now - it < 3_000 } == true
            }
            val phoneAudio = microphone ?: return true
            return phoneAudio.routeVerified && now - phoneAudio.lastPcmAt < 3_000 &&
                stream?.lastAudioAt?.takeIf { it > 0 }?.let { now - it < 3_000 } == true
        }

    /**
     * Every condition must hold. For example, a connected stream whose last encoded frame is 9 s
     * old reports false even though the connection is up.
     */
    override val isStreaming: Boolean get() = connected.get() && failure == null && cameraReady && lastEncodedFrameAt > 0 &&
        SystemClock.elapsedRealtime() - lastEncodedFrameAt < 8_000 && audioReady
    /**
     * Reports starting while a pipeline exists, is connecting or connected, and not yet fully
     * streaming; a recorded failure ends both states.
     */
    override val isStarting: Boolean get() = failure == null && stream != null && (connecting.get() || connected.get()) &&
        !isStreaming

    /**
     * The lock keeps the health loop and the fallback thread out while the old pipeline is stopped
     * and a new one is built.
     */
    override fun start(command: StreamCommand, overlays: OverlayAssets) = synchronized(this) {
        startPipeline(command, overlays)
    }

    /** Runs the encoders into a local preview without uploading. */
    @Synchronized fun startLocalTest(height: Int, preview: TextureView, includeAudio: Boolean) {
        // The passed preview makes startPipeline treat this run as a local test: it has no upload,
        // no RTMP retries, no scene switching and no bitrate adaptation, and a single candidate
        // height.
        require(height in listOf(480, 720, 1_080, 2_160))
        startPipeline(StreamCommand("local-test", height, 0, 0, 0, 0, "", includeAudio),
            OverlayAssets(null, null, 0, 0, 0, 0), preview)
    }

    private fun startPipeline(command: StreamCommand, overlays: OverlayAssets, testPreview: TextureView? = null) {
        // stop() increments the generation before thisGeneration is read, so every callback
        // created below belongs to the new pipeline.
        stop()
        localTest = testPreview != null
        val thisGeneration = generation.get()
        currentCommand = command
        currentOverlays = overlays
        val cameras = connectedUvcDevices(context)
        // Dual USB cannot fall back to one camera here; the start fails before any encoder is
        // made.
        if (configuration.cameraSource == CameraSource.DARTS_DUAL_USB && cameras.size < 2) {
            throw IllegalStateException("Two USB cameras are required for dual USB mode. Connect both cameras to a powered hub.")
        }
        val audioRequested = configuration.audioEnabled && command.audioRequested
        // DARTS_DUAL with no USB camera connected is not dual; it falls to the last branch and
        // streams the front built-in camera alone.
        val dualBuiltInActive = configuration.cameraSource == CameraSource.DARTS_DUAL && cameras.isNotEmpty()
        val dualUsbActive = configuration.cameraSource == CameraSource.DARTS_DUAL_USB && cameras.size >= 2
        val source: VideoSource
        val secondSource: VideoSource?
        if (dualBuiltInActive) {
            source = builtInCameraSource(context, CameraSource.BUILT_IN_FRONT, configuration.cameraImageProfiles)
            secondSource = targetedUvcSource(context, cameras.first(), configuration.cameraImageProfiles)
        } else if (dualUsbActive) {
            source = targetedUvcSource(context, cameras[0], configuration.cameraImageProfiles, preferDualUsbCompatibility = true)
            secondSource = targetedUvcSource(context, cameras[1], configuration.cameraImageProfiles, preferDualUsbCompatibility = true)
         } else if (multiCamera && !localTest) {
            /** An extra camera that cannot be opened falls back to the main camera; a failing
             *  main camera is a real error. */
            primaryIndex = CameraScenePlanner.plan(
                desiredScene, cameraCount(), failedCameras, configuration.multiCameraMode, -1, -1,
            ).primary
            // A failure to open an extra camera marks it failed and starts on camera 0. A failure
            // on camera 0 itself is rethrown to the caller.
            source = runCatching { cameraVideoSource(primaryIndex) }.getOrElse { error ->
                if (primaryIndex == 0) throw error
                failedCameras.add(primaryIndex)
                StreamingDiagnostics.event("Cameras", "${cameraName(primaryIndex)} ${error.message}; starting on ${cameraName(0)}")
                primaryIndex = 0
                selectVideoSource()
            }
            secondSource = null
        } else {
            primaryIndex = 0
            source = selectVideoSource()
            secondSource = null
        }
        /** An IP camera can supply its own audio, except in multi-camera mode. */
        val audio = if (!audioRequested) null else if (source is IpCameraVideoSource &&
            configuration.ipCamera.useCameraAudio && !multiCamera) {
            // Camera audio is attached to the IP source and remembered in ipAudio, and is encoded
            // as 48 kHz stereo with no USB coordinator. A missing delay profile means no delay.
            IpCameraAudioSource(
                configuration.microphoneVolumePercent,
                configuration.audioSyncDelayProfiles["IP_CAMERA|CAMERA_AUDIO"] ?: 0
            ).also { ipAudio = it; source.cameraAudio = it }.let {
                PreparedAudioSource(AudioCaptureFormat(48_000, true), it, null)
            }
        } else microphoneOrSilence()
        (source as? TargetedUvcCameraSource)?.audioCoordinator = audio?.coordinator
        (secondSource as? TargetedUvcCameraSource)?.audioCoordinator = audio?.coordinator
        // The same coordinator goes to both USB cameras and is kept for extra cameras opened
        // later; it is null for silence and for IP audio.
        sourceAudioCoordinator = audio?.coordinator
        val audioSource = audio?.source ?: SilenceAudioSource()

        // Live streams step down through the smaller standard heights: a 1080 request tries 1080,
        // 720 and 480, and a 2160 request tries 2160, 1080, 720 and 480. A local test tries only
        // the requested height.
        val candidateHeights = if (localTest) listOf(command.height)
            else (listOf(command.height) + listOf(1080, 720, 480).filter { it < command.height }).distinct()
        val fixedFocusUvc = source as? TargetedUvcCameraSource
        // The remembered 60 fps result applies only to a single targeted USB camera; dual and
        // multi-camera setups use no memory key.
        val targetedMemoryKey = fixedFocusUvc?.takeIf { secondSource == null && !multiCamera }?.cameraKey
        var activeStream: MonitoredRtmpStream? = null
        // Stops at the first height for which any encoding plan prepared; activeStream is then the
        // stream that did.
        candidateHeights.firstOrNull { height ->
            val (width, capturedHeight) = resolution(height)
            // The memory is keyed by camera and output height, so one camera can be smooth at 720
            // and not at 1080.
            val targetedSmooth = targetedMemoryKey?.let { smoothFpsMemory.delivers60(it, height) } ?: false
            val fps = VideoEncodingPolicy.outputFps(
                smoothFpsEnabled = configuration.sixtyFpsEnabled,
                height = height,
                targetedFixedFocus = targetedMemoryKey != null,
                remembered60 = targetedSmooth,
            )
            // The bitrate follows the fps chosen for this height, so a height that falls back to
            // 30 fps also gets the 30 fps bitrate.
            val bitrate = VideoEncodingPolicy.bitrate(height, fps)
            // Plans exclude encodings already rejected in this process; "any" stops at the first
            // plan whose encoder prepares.
            val prepared = VideoEncodingPolicy.plans(
                hevcEnabled = configuration.hevcEnabled,
                outputUrl = if (localTest) null else command.outputUrl,
                width = width, height = capturedHeight, fps = fps, rejected = VideoEncodingMemory.rejected,
            ).any { plan ->
                val candidateStream = MonitoredRtmpStream(context, checker(thisGeneration), source, audioSource, localTest)
                /** Hardware video encoding, software audio encoding. */
                candidateStream.forceCodecType(CodecUtil.CodecType.HARDWARE, CodecUtil.CodecType.SOFTWARE)
                // An exception while setting the codec or preparing counts as not prepared, so the
                // next plan is tried.
                val prepared = runCatching {
                    candidateStream.setVideoCodec(plan.encoding.codec)
                    candidateStream.prepareVideo(width, capturedHeight, bitrate, fps, I_FRAME_INTERVAL_SECONDS, 0,
                        plan.profile, plan.level)
                }.getOrDefault(false)
                // Output settings are overwritten only by the plan that prepared, so a later
                // failure leaves the values of the working plan.
                if (prepared) {
                    outputHeight = height
                    outputFps = fps
                    outputBitrate = bitrate
                    outputEncoding = plan.encoding
                    activeStream = candidateStream
                }
                if (!prepared) {
                    runCatching { candidateStream.release() }
                    // The default AVC plan failing is reported once per height by the message
                    // below, not per plan.
                    if (plan.encoding != VideoEncoding.AVC_DEFAULT) {
                        StreamingDiagnostics.event("Encoder",
                            "${plan.encoding.label} hardware encoding is not available for ${width}x$capturedHeight at $fps fps; trying the next video format")
                    }
                }
                prepared
            }
            prepared.also {
                if (!it) StreamingDiagnostics.event("Encoder",
                    "Hardware capture/encoding rejected ${width}x$capturedHeight; trying a smaller output")
            }
        }
        // Reached when every height and every plan failed.
        val encoder = activeStream ?: throw IllegalStateException("No supported hardware video profile could be prepared.")
        // Video and audio both use clock timestamps.
        encoder.setTimestampMode(TimestampMode.CLOCK, TimestampMode.CLOCK)
        val (outputWidth, finalHeight) = resolution(outputHeight)
        /** Prepare audio; if that fails, retry with any compatible audio encoder. */
        val audioReady = runCatching {
            // Silence is prepared as 44.1 kHz stereo at 32 kbps; real audio uses the capture
            // format at 96 kbps.
            val sampleRate = audio?.format?.sampleRate ?: SILENT_AUDIO_SAMPLE_RATE
            val stereo = audio?.format?.isStereo ?: true
            var prepared = encoder.prepareAudio(sampleRate, stereo, if (audioRequested)
                AUDIO_BITRATE else SILENT_AUDIO_BITRATE)
            if (!prepared) {
                // The second attempt keeps hardware video but accepts the first audio encoder
                // found. The codec type stays changed for the rest of this stream.
                encoder.forceCodecType(CodecUtil.CodecType.HARDWARE, CodecUtil.CodecType.FIRST_COMPATIBLE_FOUND)
                prepared = encoder.prepareAudio(sampleRate, stereo, if (audioRequested)
                    AUDIO_BITRATE else SILENT_AUDIO_BITRATE)
            }
            prepared
        }.getOrElse {
            encoder.release()
            throw AudioInputUnavailableException(it.message ?: "The selected microphone could not be opened.")
        }
        // Preparation that returns false twice fails the start: as an audio error when audio was
        // asked for, or as an unsupported output size.
        if (!audioReady) {
            encoder.release()
            if (audioRequested) throw AudioInputUnavailableException(
                "The selected microphone could not be opened for live streaming.")
            throw IllegalStateException("This camera or encoder does not support ${outputWidth}x$finalHeight streaming.")
        }

        // The stream becomes visible to the getters and callbacks only after both encoders
        // prepared.
        stream = encoder
        encoder.streamClient.setLogs(false)
        // An upload cache of 120 items; it is shown as the upload queue in the health diagnostics.
        encoder.streamClient.resizeCache(120)
        // Library retries are enabled only for live streams; reconnect() then asks for each retry
        // with its own delay.
        if (!localTest) encoder.streamClient.setReTries(RTMP_RECONNECT_ATTEMPTS)
        encoder.setEncoderErrorCallback(object : CodecErrorCallback {
            override fun onCodecError(type: String, e: MediaCodec.CodecException) {
                // Callbacks from a stopped pipeline return without touching the current one.
                if (thisGeneration != generation.get()) return
                // The error text is cut to 160 characters, and a blank message is omitted from the
                // rejection reason.
                val message = e.message?.take(160)?.ifBlank { null }
                // The failing encoding is rejected first, so a restart picks the next video
                // format, and then the stream fails as a camera error.
                rejectEncoding(
                    "failed while running${message?.let { ": $it" } ?: ""}")
                recordFailure(StreamerState.CAMERA_ERROR, "Camera encoder stopped: ${e.message}")
            }
        })
        encoder.glInterface.setRenderErrorCallback(object : RenderErrorCallback {
            override fun onRenderError(exception: RuntimeException) {
                if (thisGeneration == generation.get()) recordFailure(StreamerState.CAMERA_ERROR,
                    "Camera compositor failed: ${exception.message}")
            }
        })
        // Track encoder output to confirm that video is actually flowing.
        encoder.setFpsListener { fps ->
            if (thisGeneration == generation.get() && fps > 0) {
                // A report of 0 fps leaves the last frame time unchanged, so a stalled encoder
                // ages out of isStreaming after 8 s.
                lastEncodedFps = fps
                lastEncodedFrameAt = SystemClock.elapsedRealtime()
            }
        }
        // These must be set before applyOverlays, because buildCompositor reads them to add the
        // split filter.
        dualCameraSecondSource = secondSource
        dualCameraActive = secondSource != null
        applyOverlays(overlays)
        // Set before startStream so that isStarting is true during connection.
        connecting.set(true)

        try {
            // In a local test the preview is attached before the encoders start.
            testPreview?.let(encoder::startPreview)
            ProcessExitDiagnostics.checkpoint("Starting stream encoders; audio=$audioRequested; local test=$localTest")
            encoder.startStream(if (localTest) "local-test" else command.outputUrl)
            StreamingDiagnostics.event("Stream",
                "Output ${outputWidth}x$finalHeight at $outputFps fps; " +
                    "${outputEncoding.label} ${outputBitrate / 1000} kbps; microphone=${if (audioRequested) "enabled" else "off"}")
            // The scene is applied once the main camera runs, so a second camera or layout is
            // added to a live pipeline.
            if (multiCamera && !localTest) {
                StreamingDiagnostics.event("Cameras",
                    "${cameraCount()} cameras, ${configuration.multiCameraMode.name.lowercase().replace('_', ' ')}; starting on ${cameraName(primaryIndex)}")
                applyScene(encoder)
            }
            if (configuration.localRecordingEnabled && !localTest) recorder.start(encoder, configuration.tableNumber)
            // Health checks start only after everything above succeeded; an exception skips them.
            startHealthChecks(encoder, thisGeneration)
        } catch (error: Throwable) {
            // Any failure while starting undoes the pipeline: it clears the flags and the stream
            // and releases the encoder before rethrowing.
            connecting.set(false)
            connected.set(false)
            stream = null
            runCatching { encoder.release() }
            throw error
        }
    }

    /** Remember a failed encoding so that later starts try the next video format. */
    private fun rejectEncoding(reason: String) {
        // The encoding of the current pipeline is rejected. The event is logged only when reject
        // returns true.
        val rejected = outputEncoding
        if (VideoEncodingMemory.reject(rejected)) {
            StreamingDiagnostics.event("Encoder",
                "${rejected.label} $reason; this device uses the next video format until StreamON restarts")
        }
    }

    /**
     * Checks whether a USB camera really delivers the frames a 60 fps output needs. When it
     * does not, this is remembered for the camera and output height; a local test only notes
     * it, a live stream is restarted once at 30 fps.
     */
    private fun checkSmoothFps(active: MonitoredRtmpStream, thisGeneration: Long) {
        // Only outputs above 30 fps are checked, and only until a fallback has been scheduled.
        if (outputFps <= 30 || smoothFpsFallbackScheduled) return
        val camera = active.videoSource as? TargetedUvcCameraSource ?: return
        // When the negotiated capture mode itself is below smooth fps, the fallback happens on the
        // first sample.
        val modeBelowSmooth = VideoEncodingPolicy.modeBelowSmoothFps(camera.verifiedCaptureFps)
        // Otherwise the measured delivery must be low in SMOOTH_FPS_LOW_SAMPLES consecutive runs,
        // which is 16 s at the 2 s interval; one good sample resets the count to 0.
        val belowSmoothFps = !modeBelowSmooth && camera.verifiedCaptureFps > 0 &&
            VideoEncodingPolicy.deliveryBelowSmoothFps(camera.receivedFps)
        smoothFpsLowSamples = if (belowSmoothFps) smoothFpsLowSamples + 1 else 0
        if (!modeBelowSmooth && smoothFpsLowSamples < SMOOTH_FPS_LOW_SAMPLES) return
        smoothFpsFallbackScheduled = true
        // The memory is what later starts read as remembered60, so the next choice of fps for this
        // camera and height can differ.
        smoothFpsMemory.markBelow60(camera.cameraKey, outputHeight)
        // Shows the measured fps when delivery was low, and the verified mode fps when the mode
        // itself was too low.
        val reality = (if (!modeBelowSmooth) camera.measuredFpsLabel else null)
            ?: camera.verifiedCaptureFps.toString()
        val width = resolution(outputHeight).first
        val fault = "This camera delivers $reality fps at ${width}x$outputHeight, not 60"
        // A local test only adds the note to the summary; the preview keeps running at 60 fps.
        if (localTest) {
            smoothFpsNote = "\n$fault. Live streams at this size will use 30 fps."
            StreamingDiagnostics.event("Encoder", "$fault; live streams at this size will use 30 fps")
            return
        }
        StreamingDiagnostics.event("Encoder", "$fault; restarting the stream once at 30 fps")
        val command = currentCommand ?: return
        val overlays = currentOverlays ?: return
        // The restart runs on its own thread. The health loop holds the lock, and startPipeline's
        // stop() shuts down that loop's executor. The thread waits for the lock and restarts only
        // if no other stop or start happened in between.
        Thread({
            synchronized(this) {
                if (thisGeneration == generation.get()) runCatching {
                    startPipeline(command, overlays)
                }.onFailure {
                    // A failed restart leaves no pipeline; the failure is recorded as an audio or
                    // camera error by exception type.
                    recordFailure(if (it is AudioInputUnavailableException) StreamerState.AUDIO_ERROR
                    else StreamerState.CAMERA_ERROR,
                    "Restart at 30 fps failed: ${it.message}")
                }
            }
        }, "StreamON-fps-fallback").apply { isDaemon = true; start() }
    }

    @Synchronized
    override fun selectScene(scene: CameraScene) {
        // Without multi-camera mode the request is ignored and not remembered.
        if (!multiCamera) return
        desiredScene = scene
        failedCameras.clear()
        // Without a stream, or in a local test, only the scene is stored; the next live start
        // plans from it.
        val active = stream ?: return
        if (!localTest) applyScene(active)
    }

    /** Put [desiredScene] on air with whatever is healthy: change the picture in place when
     *  only the arrangement changes, replace one feed when a different camera is needed, and
     *  fall back toward the main camera rather than failing the stream outright. */
    private fun applyScene(active: MonitoredRtmpStream) {
        // The planner is given what is on air now, so it can keep unchanged cameras.
        val plan = CameraScenePlanner.plan(desiredScene, cameraCount(), failedCameras, configuration.multiCameraMode,
            primaryIndex, twoCameraIndex)
        var pipelineChanged = false
        val primaryChanged = plan.primary != primaryIndex
        if (primaryChanged) {
            // The two-camera filter refers to the old primary source, so it is stopped before the
            // primary changes.
            stopTwoCamera()
            /** Prepare the new camera before swapping it in, so a failure keeps the current picture. */
            val nextPrimary = runCatching { cameraVideoSource(plan.primary) }.getOrElse { error ->
                cameraFailed(plan.primary, "could not be prepared: ${error.message}")
                return
            }
            runCatching { active.changeVideoSource(nextPrimary) }.onFailure { error ->
                cameraFailed(plan.primary, "could not be opened: ${error.message}")
                return
            }
            primaryIndex = plan.primary
            pipelineChanged = true
            // The new primary gets the grace period of cameraReady and the first-frame timeout of
            // checkCameras.
            cameraSwitchedAt = SystemClock.elapsedRealtime()
        }
        // After a primary change the second camera is rebuilt even when its index is the same,
        // because the filter was stopped above.
        if (plan.second != twoCameraIndex || (primaryChanged && plan.second >= 0)) {
            stopTwoCamera()
            if (plan.second >= 0) {
                val camera = runCatching { cameraVideoSource(plan.second) }.getOrNull()
                if (camera == null) {
                    cameraFailed(plan.second, "could not be prepared"); return
                }
                twoCameraError = null
                // The filter reports errors through this callback; checkCameras reads
                // twoCameraError on the next health run.
                twoCameraFilter = TwoCameraFilterRender(
                    active.videoSource, camera, plan.layout,
                    cameraZoom(primaryIndex), cameraMirrored(primaryIndex),
                    cameraZoom(plan.second), cameraMirrored(plan.second),
                ) { twoCameraError = it }
                twoCameraIndex = plan.second
                twoCameraStartedAt = SystemClock.elapsedRealtime()
            }
            pipelineChanged = true
        }
        // A layout-only change updates the existing filter, with no new camera and no new
        // compositor.
        twoCameraFilter?.setLayout(plan.layout)
        // A new camera or filter means a new filter chain, so the compositor is rebuilt and the
        // current overlays are submitted to it.
        if (pipelineChanged) {
            compositor?.discardPending()
            compositor = null
            currentOverlays?.let(::applyOverlays)
        }
        /** Log only when what is on air changes. */
        val description = plan.shown.toString()
        // The description is shared state that stop() clears, so the first scene after a start is
        // always logged.
        if (CameraSceneStatus.showing != description) StreamingDiagnostics.event("Cameras",
            "On air: ${cameraName(plan.shown.main)}" +
                (if (plan.shown.inset >= 0) " with ${cameraName(plan.shown.inset)} in the corner" else "") +
                (if (!pipelineChanged) " (instant switch)" else ""))
        CameraSceneStatus.showing = description
    }

    /** Checks that each camera on air reports no error and keeps delivering frames. */
    private fun checkCameras(active: MonitoredRtmpStream) {
        val now = SystemClock.elapsedRealtime()
        // Camera 0 is not checked here; its USB and IP failures are handled directly by the health
        // loop.
        if (primaryIndex != 0) {
            val uvc = active.videoSource as? TargetedUvcCameraSource
            val ip = active.videoSource as? IpCameraVideoSource
            val error = uvc?.failureReason ?: ip?.failureReason
            // An extra camera may deliver nothing for CAMERA_FIRST_FRAME_MS after the switch
            // before it counts as stalled.
            val stalled = now - cameraSwitchedAt > CAMERA_FIRST_FRAME_MS &&
                (uvc?.hasFreshFrames == false || ip?.hasFreshFrames == false)
            if (error != null || stalled) {
                cameraFailed(primaryIndex, error ?: "delivered no picture"); return
            }
        }
        val feed = twoCameraFilter ?: return
        val error = twoCameraError
        // A second camera counts as stalled only while the filter shows it, and only after the
        // same first-frame allowance.
        val stalled = feed.showsSecond() && now - twoCameraStartedAt > CAMERA_FIRST_FRAME_MS &&
            !feed.hasFreshSecondFrame()
        if (error != null || stalled) cameraFailed(twoCameraIndex, error ?: "delivered no picture")
    }

    /** A failing extra camera drops the scene back to the main camera; a failing main
     *  camera is a stream failure. */
    private fun cameraFailed(index: Int, reason: String) {
        // Index 0, or -1 when no camera is given, becomes a stream failure that names the main
        // camera.
        if (index <= 0) {
            recordFailure(StreamerState.CAMERA_ERROR, "${cameraName(0)} $reason"); return
        }
        failedCameras.add(index)
        StreamingDiagnostics.event("Cameras",
            "${cameraName(index)} $reason; back to ${cameraName(0)} until a camera is chosen again")
        // Applying the scene again after the camera is excluded moves the picture toward the main
        // camera. This can call cameraFailed again for another camera.
        stream?.let(::applyScene)
    }

    private fun stopTwoCamera() {
        twoCameraFilter?.stopSecondCamera()
        twoCameraFilter = null
        twoCameraIndex = -1
        twoCameraError = null
    }

    /** The main camera plus the configured extra cameras. */
    private fun cameraCount() = configuration.extraCameras.size + 1

    /**
     * Extra cameras are ordered by their slot. Index 1 is the first of them, and an index
     * past the list gives null.
     */
    private fun extraCamera(index: Int) =
        configuration.extraCameras.sortedBy { it.slot }.getOrNull(index - 1)

    /**
     * Cameras without a configured name are numbered from 1, so index 2 becomes "Camera 3".
     */
    private fun cameraName(index: Int) = configuration.cameraNames().getOrElse(index) { "Camera ${index + 1}" }

    /**
     * Index 0 uses the main camera settings; an extra camera without a configuration entry gets
     * zoom 1 and no mirroring.
     */
    private fun cameraZoom(index: Int) =
        if (index <= 0) configuration.primaryCameraZoom else extraCamera(index)?.zoom ?: DEFAULT_CAMERA_ZOOM

    private fun cameraMirrored(index: Int) =
        if (index <= 0) configuration.primaryCameraMirrored else extraCamera(index)?.mirrored ?: false

    /** Opens the video source for camera [index]; 0 is the main camera. */
    private fun cameraVideoSource(index: Int): VideoSource {
        // Camera 0 follows the configured main camera source through selectVideoSource.
        if (index <= 0) return selectVideoSource()
        val camera = extraCamera(index) ?: throw IllegalStateException("No camera ${index + 1}")
        val source = when (camera.source) {
            // Extra IP cameras never supply audio, whatever their own setting.
            ExtraCameraSource.IP_CAMERA -> IpCameraVideoSource(context,
                camera.ip.copy(useCameraAudio = false))
            ExtraCameraSource.BUILT_IN -> builtInCameraSource(context, CameraSource.BUILT_IN,
                configuration.cameraImageProfiles)
            ExtraCameraSource.BUILT_IN_FRONT -> builtInCameraSource(context, CameraSource.BUILT_IN_FRONT,
                configuration.cameraImageProfiles)
            // A USB extra camera is matched by its key among the connected devices; without a
            // match, opening fails with an exception.
            ExtraCameraSource.USB -> connectedUvcDevices(context)
                .firstOrNull { uvcCameraKey(context, it) == camera.usbKey }
                ?.let { targetedUvcSource(context, it, configuration.cameraImageProfiles) }
                ?: throw IllegalStateException("USB camera ${camera.name} is not connected")
        }
        (source as? TargetedUvcCameraSource)?.audioCoordinator = sourceAudioCoordinator
        // The returned source is not yet on air; applyScene swaps it in or hands it to a
        // two-camera filter.
        return source
    }

    private fun recordFailure(type: StreamerState, reason: String, attention: Boolean = false) {
        // Only the first failure counts; later ones are ignored until stop() clears it. For
        // example, a camera error followed by an audio error stays a camera error.
        if (failure != null) return
        failureAttention = attention
        failure = type
        testSummary = reason
        StreamingDiagnostics.event("Stream", reason)
    }

    /**
     * Asks the RTMP client to reconnect after a growing delay, keeping camera and encoders
     * running. Returns false when no retry could be scheduled.
     */
    private fun reconnect(thisGeneration: Long, reason: String): Boolean {
        // No retries in a local test, for a stale generation or after a failure.
        if (localTest || thisGeneration != generation.get() || failure != null) return false
        val active = stream ?: return false
        val attempt = reconnectAttempts.get() + 1
        // The delay grows with each attempt and then stays at the last entry: attempt 1 waits 1000
        // ms, attempt 3 waits 4000 ms, and attempt 7 uses index min(7, 5) - 1 = 4, which is 15000
        // ms.
        val delay = RTMP_RECONNECT_DELAYS_MS[minOf(attempt, RTMP_RECONNECT_DELAYS_MS.size) - 1]
        // Set before the call so that the stall check stays paused; it is cleared again when no
        // retry was accepted.
        reconnectScheduled = true
        // A retry that is refused or throws counts as not scheduled, and the caller records a
        // network failure.
        if (!runCatching { active.streamClient.reTry(delay, reason) }.getOrDefault(false)) {
            reconnectScheduled = false
            return false
        }
        // The attempt is counted only once the retry is accepted, and the session is reported as
        // connecting again.
        reconnectAttempts.set(attempt)
        connected.set(false)
        connecting.set(true)
        StreamingDiagnostics.event("RTMP", "Connection lost (${reason.take(160)}); reconnecting in ${delay / 1_000.0} s without restarting camera or encoders (attempt $attempt/$RTMP_RECONNECT_ATTEMPTS)")
        return true
    }

    /**
     * Only an unavailable microphone falls back to silence; any other exception still fails the
     * start.
     */
    private fun microphoneOrSilence() = try {
        configuredMicrophoneSource()
    } catch (error: AudioInputUnavailableException) {
        silentFallback = true
        StreamingDiagnostics.event("Audio", "${error.message} Streaming video with silent audio instead.")
        null
    }

    /** Replace the active audio source without interrupting the RTMP session or video encoder. */
    private fun continueWithSilentAudio(active: MonitoredRtmpStream, reason: String) {
        // Runs at most once per pipeline, because silentFallback stays set until stop().
        if (silentFallback) return
        // If the audio source cannot be swapped, this becomes an audio failure instead.
        runCatching { active.changeAudioSource(SilenceAudioSource()) }.onFailure {
            recordFailure(StreamerState.AUDIO_ERROR, reason); return
        }
        (active.videoSource as? TargetedUvcCameraSource)?.audioCoordinator = null
        (dualCameraSecondSource as? TargetedUvcCameraSource)?.audioCoordinator = null
        (active.videoSource as? IpCameraVideoSource)?.cameraAudio = null
        // With both audio sources cleared, audioReady becomes true, so silent audio no longer
        // blocks isStreaming.
        microphone = null; ipAudio = null; silentFallback = true
        StreamingDiagnostics.event("Audio", "$reason Video continues with silent audio; fix the microphone and restart the match stream to restore sound.")
    }

    private fun startHealthChecks(active: MonitoredRtmpStream, thisGeneration: Long) {
        /** Runs every two seconds: checks cameras, audio, encoder output and upload, adapts
         *  the bitrate and refreshes the diagnostics and the test summary. */
        val adaptiveBitrate = AdaptiveBitrate(outputBitrate)
        // A daemon thread, so a pending health run does not keep the process alive.
        healthWorker = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "StreamON-stream-health").apply { isDaemon = true }
        }.apply {
            // First run after 2 s and then 2 s after each run ends; a slow run delays the next
            // one.
            scheduleWithFixedDelay({
        synchronized(this@RootEncoderStreamingEngine) {
        // Runs left over from a stopped or replaced pipeline exit at once.
        if (thisGeneration != generation.get() || stream !== active) return@synchronized
        // Exceptions are caught and logged, so one bad run does not end the periodic schedule.
        runCatching {
        if (multiCamera && !localTest) checkCameras(active)
        (active.videoSource as? TargetedUvcCameraSource)?.failureReason?.let {
            // A USB primary that reports a failure ends the stream.
            recordFailure(StreamerState.CAMERA_ERROR, it)
        }
        recorder.check(active)
        if (failure == null) checkSmoothFps(active, thisGeneration)
        // Once a live 30 fps restart is scheduled, the rest of this run is skipped.
        if (smoothFpsFallbackScheduled && !localTest) return@runCatching
        (active.videoSource as? IpCameraVideoSource)?.let { camera ->
            if (!multiCamera || primaryIndex == 0 || camera.failureReason == null) {
                camera.failureReason?.let { recordFailure(StreamerState.CAMERA_ERROR, it, camera.failureNeedsAttention) }
                val fps = String.format(Locale.US, camera.captureDescription + "; %.1f decoded fps", camera.measuredFps)
                StreamingDiagnostics.metric("IP camera", fps)
                ipAudio?.let { audio ->
                    audio.failureReason?.let { continueWithSilentAudio(active, it) }
                    StreamingDiagnostics.metric("IP audio", audio.status)
                    // Video present but no camera audio for 20 s since the later of the last PCM
                    // and the connection switches to silence.
                    if (ipAudio != null && cameraReady && SystemClock.elapsedRealtime() -
                        max(audio.lastPcmAt, connectedAt) > 20_000) {
                        continueWithSilentAudio(active,
                            "IP camera video arrived but no fresh microphone PCM. Check the camera audio profile or use the tablet microphone.")
                    }
                    // Fresh PCM with no encoded audio for 12 s means the audio encoder stopped;
                    // for example, PCM 1 s old and the last encoded audio 13 s old gives an audio
                    // error.
                    if (ipAudio != null && audio.lastPcmAt > 0 && SystemClock.elapsedRealtime() - audio.lastPcmAt < 3_000 &&
                        SystemClock.elapsedRealtime() - max(active.lastAudioAt, connectedAt) > 12_000) {
                        recordFailure(StreamerState.AUDIO_ERROR, "IP camera PCM arrived but the broadcast AAC encoder stopped.")
                    }
                }
            }
        }
        (dualCameraSecondSource as? TargetedUvcCameraSource)?.failureReason?.let {
            recordFailure(StreamerState.CAMERA_ERROR, "Second camera: $it")
        }
        // A microphone that reports a failure is replaced by silence, and the video continues.
        microphone?.failureReason?.let { continueWithSilentAudio(active, it) }
        microphone?.let { audio ->
            if (audio.routeVerified && audio.lastPcmAt > 0 && SystemClock.elapsedRealtime() - audio.lastPcmAt < 3_000 &&
                SystemClock.elapsedRealtime() - max(active.lastAudioAt, max(connectedAt, audio.captureStartedAt)) > 12_000) {
                recordFailure(StreamerState.AUDIO_ERROR, "Microphone PCM arrived but AAC audio stopped")
            }
        }
        // Connected with a ready camera but no encoded frame for 15 s since the connection or the
        // last frame.
        if (connected.get() && cameraReady && SystemClock.elapsedRealtime() - max(connectedAt, lastEncodedFrameAt) > 15_000) {
            /** The camera delivers but the encoder produces nothing: remember this format as rejected. */
            rejectEncoding("produced no video for 15 seconds")
            recordFailure(StreamerState.CAMERA_ERROR,
                "Camera opened but no encoded video arrived for 15 seconds")
        }
        /** Connected and encoding, but no bytes leave: try a reconnect, otherwise fail. */
        if (!localTest && connected.get() && failure == null && !reconnectScheduled) {
            // Any change in bytes sent counts as progress; a stall needs SEND_STALL_MS without
            // progress while video was encoded in the last 5 s.
            val now = SystemClock.elapsedRealtime()
            val bytesSent = active.streamClient.bytesSend
            if (bytesSent != lastBytesSent) {
                lastBytesSent = bytesSent; lastSendProgressAt = now
            } else if (now - max(lastSendProgressAt, connectedAt) > SEND_STALL_MS &&
                lastEncodedFrameAt > connectedAt && now - lastEncodedFrameAt < 5_000) {
                // A stall first tries a reconnect, and becomes a network failure only when no
                // retry can be scheduled.
                if (!reconnect(thisGeneration, "No data accepted by the broadcast server for ${SEND_STALL_MS / 1_000} seconds")) {
                    recordFailure(StreamerState.NETWORK_ERROR,
                        "Broadcast upload stalled: No data accepted by the broadcast server for ${SEND_STALL_MS / 1_000} seconds")
                }
            }
        }
        if (connected.get() && failure == null) {
            val client = active.streamClient
            /** No bitrate adaptation in a local test; nothing is uploaded. */
            if (!localTest) {
                // A sample returns a new bitrate only when one is due, and null otherwise.
                adaptiveBitrate.sample(client.hasCongestion(20f))?.let { bitrate ->
                    active.setVideoBitrateOnFly(bitrate)
                    StreamingDiagnostics.event("Upload", "Video bitrate adjusted to ${bitrate / 1000} kbps")
                }
            }
            val width = resolution(outputHeight).first
            StreamingDiagnostics.metric("Output", "${width}×$outputHeight ${outputEncoding.label}; $lastEncodedFps of $outputFps encoded fps; ${adaptiveBitrate.current / 1_000} kbps; upload queue ${client.itemsInCache}/${client.cacheSize}")
            StreamingDiagnostics.metric("Audio encoder", "AAC packets=${active.encodedAudioPackets.get()}; sent=${client.sentAudioFrames}; dropped=${client.droppedAudioFrames}; audio PTS=${active.lastAudioPtsUs / 1_000}ms; video PTS=${active.lastVideoPtsUs / 1_000}ms; local test=$localTest")
            StreamingDiagnostics.metric("Video sender", "Encoded=${active.encodedVideoPackets.get()}; sent=${client.sentVideoFrames}; dropped=${client.droppedVideoFrames}")
            // Lists up to two USB cameras, the primary first and then the second camera of dual
            // mode.
            val uvcLines = listOf(active.videoSource as? TargetedUvcCameraSource,
                dualCameraSecondSource as? TargetedUvcCameraSource).filterNotNull().mapIndexed { index, source ->
                    "USB ${index + 1}: ${source.captureDescription}; ${source.measuredFpsLabel} received fps"
                }.joinToString("\n")
            val ipCamera = active.videoSource as? IpCameraVideoSource
            val ipLine = ipCamera?.let {
                String.format(Locale.US, it.captureDescription + "; %.1f decoded fps", it.measuredFps)
            } ?: ""
            // IP audio status takes precedence over the microphone status.
            val micLine = ipAudio?.status ?: microphone?.status ?: "Microphone disabled"
            val aacPackets = active.encodedAudioPackets.get()
            val mode = if (localTest) " (local encoding test; no upload)" else ""
            // The summary is rebuilt on every run while connected; smoothFpsNote is appended when
            // a local test found the camera below 60 fps.
            testSummary = "Output ${width}×$outputHeight ${outputEncoding.label}: $lastEncodedFps of $outputFps encoded fps\n" +
                "$uvcLines$ipLine\n$micLine\nAAC packets: $aacPackets$mode$smoothFpsNote"
        }
        }.onFailure { StreamingDiagnostics.event("Health", "Health check: ${it.message}") }
        }
            }, 2, 2, TimeUnit.SECONDS)
        }
    }

    @Synchronized
    override fun updateOverlays(overlays: OverlayAssets) {
        // Stored even without a stream, so the next pipeline starts with these overlays.
        currentOverlays = overlays
        applyOverlays(overlays)
    }

    private fun applyOverlays(overlays: OverlayAssets) {
        // No stream means nothing is drawn now; startPipeline applies currentOverlays later.
        val active = stream ?: return
        val (width, _) = resolution(outputHeight)
        // Overlay positions are relative to the requested height and are scaled to the output
        // actually used. For example, 1080 requested and 720 used gives 1280 / 1920 ≈ 0.667, so
        // scoreX 300 becomes 200.
        val overlayScale = width.toFloat() / resolution(currentCommand?.height ?: 720).first
        // The key is "clear" for a cleared score, or identifies the native score render; it is
        // null when a PNG score is used.
        val nativeKey = if (overlays.clearScore) "clear"
            else overlays.nativeScore?.let { "${it.matchId}:${it.appearance}:${it.renderKey(overlays.scoreTime)}" }
        // A PNG score is redrawn only when its bytes differ; a native score only when its key
        // differs.
        val scoreChanged = nativeKey != lastNativeScoreKey ||
            (nativeKey == null && !sameOverlayContent(lastScoreData, overlays.scorePng))
        val logoChanged = !sameOverlayContent(lastLogoData, overlays.logoPng)
        // The first layout counts as unchanged; the new compositor covers that case through
        // recreated.
        val layoutChanged = appliedOverlayLayout.let { layout ->
            layout != null && (layout.scoreX != overlays.scoreX || layout.scoreY != overlays.scoreY ||
                layout.logoX != overlays.logoX || layout.logoY != overlays.logoY)
        }
        val recreated = compositor == null
        // A missing compositor is built on the current filter chain, and everything is submitted
        // to it.
        val filter = compositor ?: buildCompositor(active).also { compositor = it }
        if (scoreChanged || recreated || layoutChanged) {
            val usesNativeScore = !overlays.clearScore && overlays.nativeScore != null
            val score = when {
                overlays.clearScore -> null
                // Native scores are rendered at the output height, so they are submitted without
                // overlayScale.
                usesNativeScore -> nativeScoreRenderer.render(overlays.nativeScore!!, outputHeight, overlays.scoreTime)
                else -> overlayBitmap(overlays.scorePng, overlayScale)
            }
            // Native bitmaps are handed back to the renderer through BitmapReturn once used; PNG
            // bitmaps have no return.
            if (score == null) filter.score.hide()
            else filter.score.submit(score, (overlays.scoreX * overlayScale).toInt(),
                (overlays.scoreY * overlayScale).toInt(), width, resolution(outputHeight).second,
                if (usesNativeScore) StreamCompositorFilterRender.BitmapReturn {
                    nativeScoreRenderer.returnBitmap(it)
                } else null)
        }
        if (logoChanged || recreated || layoutChanged) {
            // A missing or empty logo hides the logo layer.
            val logo = overlayBitmap(overlays.logoPng, overlayScale)
            if (logo == null) filter.logo.hide()
            else filter.logo.submit(logo, (overlays.logoX * overlayScale).toInt(),
                (overlays.logoY * overlayScale).toInt(), width, resolution(outputHeight).second, null)
        }
        // Recorded after submission, so the next call compares against what is now on screen.
        appliedOverlayLayout = OverlayLayout(overlays.scoreX, overlays.scoreY, overlays.logoX, overlays.logoY)
        lastScoreData = overlays.scorePng
        lastNativeScoreKey = nativeKey
        lastLogoData = overlays.logoPng
    }

    /**
     * Split filter of the dual modes; buildCompositor recreates it, and stop() stops its second
     * camera.
     */
    private var dualCameraFilter: DualCameraSplitFilterRender? = null
    private var dualCameraSecondSource: VideoSource? = null
    private var dualCameraActive = false

    private fun buildCompositor(activeStream: MonitoredRtmpStream): StreamCompositorFilterRender {
        val renderer = activeStream.glInterface
        // The previous split filter's second camera is stopped before a new filter takes over the
        // same source.
        if (dualCameraActive) {
            dualCameraFilter?.stopSecondCamera()
            dualCameraFilter = dualCameraSecondSource?.let { second ->
                DualCameraSplitFilterRender(
                    second, activeStream.videoSource as? TargetedUvcCameraSource,
                    configuration.dualCameraSwap,
                    configuration.primaryCameraZoom, configuration.secondaryCameraZoom,
                    configuration.primaryCameraMirrored, configuration.secondaryCameraMirrored,
                    null,
                )
            }
        } else dualCameraFilter = null
        val ip = activeStream.videoSource as? IpCameraVideoSource
        val uvc = activeStream.videoSource as? TargetedUvcCameraSource
        // Zoom is limited to 1–3; a configured 4.0 becomes 3.0.
        val zoom = cameraZoom(primaryIndex).coerceIn(MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM)
        val mirrored = cameraMirrored(primaryIndex)
        /** IP camera frames are fitted; a USB camera, zoom or mirroring needs a crop; a
         *  two-camera filter already places the picture. */
        val mode = when {
        // The dual and two-camera filters place the picture themselves, so the compositor only
        // draws overlays and picture adjustment.
        dualCameraActive || twoCameraFilter != null ->
            StreamCompositorFilterRender.CameraMode.NONE
        ip != null ->
            StreamCompositorFilterRender.CameraMode.FIT
        zoom > 1f || mirrored || uvc != null ->
            StreamCompositorFilterRender.CameraMode.CROP
        else -> StreamCompositorFilterRender.CameraMode.NONE
        }
        // The USB source goes to the compositor only in crop mode, and the IP source only in fit
        // mode.
        val compositor = StreamCompositorFilterRender(mode,
            zoom,
            mirrored,
            uvc.takeIf { mode == StreamCompositorFilterRender.CameraMode.CROP },
            ip.takeIf { mode == StreamCompositorFilterRender.CameraMode.FIT },
            configuration.pictureAdjustment.clamped())
        // The chain is rebuilt from scratch: camera arrangement filters first, then the
        // compositor, so it works on the arranged picture.
        renderer.clearFilters()
        dualCameraFilter?.let { renderer.addFilter(it) }
        twoCameraFilter?.let { renderer.addFilter(it) }
        renderer.addFilter(compositor)
        val modeName = mode.name.lowercase()
        // Dual mode is logged as two GPU passes per frame; every other mode as one.
        val cameraPasses = if (dualCameraFilter != null) 2 else 1
        val adjustment = configuration.pictureAdjustment
        StreamingDiagnostics.event("Overlay", "Compositor: camera $modeName; " +
            "$cameraPasses GPU pass(es) per frame" +
            if (adjustment.isNeutral) "" else "; picture contrast ${adjustment.contrast}%, " +
                "saturation ${adjustment.saturation}%, sharpen ${adjustment.sharpen}%")
        return compositor
    }

    private fun overlayBitmap(data: ByteArray?, scale: Float): Bitmap? {
        // Null or empty data gives no bitmap, and so does data that BitmapFactory cannot decode.
        val decoded = data?.takeIf(ByteArray::isNotEmpty)?.let {
            BitmapFactory.decodeByteArray(it, 0, it.size)
        } ?: return null
        if (scale == 1f) return decoded
        // Each side is kept at least 1 pixel; a 1-pixel-wide logo at scale 0.5 rounds to 0 and
        // stays 1.
        val scaled = Bitmap.createScaledBitmap(decoded,
            (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1), true)
        // createScaledBitmap can return the same bitmap, which must not be recycled.
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }

    @Synchronized
    override fun stop() {
        // The generation is incremented first, so callbacks and health runs from the pipeline
        // being stopped do nothing from here on.
        generation.incrementAndGet()
        healthWorker?.shutdownNow(); healthWorker = null
        connecting.set(false); connected.set(false)
        microphone?.stop()
        dualCameraFilter?.stopSecondCamera(); dualCameraFilter = null
        dualCameraSecondSource = null; dualCameraActive = false
        stopTwoCamera()
        // The recorder is stopped while the stream still exists, before the encoders are released.
        recorder.stop(stream)
        CameraSceneStatus.showing = ""
        stream?.let { active ->
            ProcessExitDiagnostics.checkpoint(
                "Stopping stream encoders; local test=$localTest")
            // Stopping or releasing can throw; each is caught so the reset below always runs.
            runCatching { if (active.isStreaming) active.stopStream() }
            runCatching { active.release() }
            ProcessExitDiagnostics.checkpoint("Stream encoders released")
        }
        // desiredScene, failedCameras and primaryIndex are not reset, so the next multi-camera
        // start plans from the last chosen scene.
        stream = null
        microphone = null
        ipAudio = null
        compositor?.discardPending()
        compositor = null
        lastNativeScoreKey = null
        appliedOverlayLayout = null
        lastScoreData = null; lastLogoData = null; lastEncodedFrameAt = 0; lastEncodedFps = 0
        smoothFpsLowSamples = 0; smoothFpsFallbackScheduled = false; smoothFpsNote = ""
        reconnectAttempts.set(0); reconnectScheduled = false; lastBytesSent = -1; lastSendProgressAt = 0
        silentFallback = false
        failureAttention = false
        // Clearing the failure last means no failure recorded during the stop survives it.
        failure = null
    }

    override fun release() {
        // After this the engine has no remembered command or overlays, and its renderer and
        // recorder are released.
        stop()
        currentCommand = null
        currentOverlays = null
        recorder.release()
        nativeScoreRenderer.close()
    }

    /** The main USB camera: the first connected one not reserved as an extra camera. */
    private fun mainUvcSource(): VideoSource {
        // Only in multi-camera mode are USB cameras reserved as extra cameras.
        val reservedCameras = configuration.extraCameras
            .filter { multiCamera && it.source == ExtraCameraSource.USB }
            .map { it.usbKey }
            .toSet()
        // With nothing reserved, fixedFocusUvcSource chooses the USB camera.
        if (reservedCameras.isEmpty()) {
            return fixedFocusUvcSource(context, profiles = configuration.cameraImageProfiles)
        }
        // The first connected camera whose key is not reserved becomes the main camera; with none
        // left, a plain library USB source is returned.
        val mainDevice = connectedUvcDevices(context)
            .firstOrNull { uvcCameraKey(context, it) !in reservedCameras }
        return mainDevice?.let { targetedUvcSource(context, it, configuration.cameraImageProfiles) }
            ?: CameraUvcSource()
    }

    private fun selectVideoSource(): VideoSource = when (configuration.cameraSource) {
        CameraSource.IP_CAMERA -> IpCameraVideoSource(context, configuration.ipCamera)
        CameraSource.BUILT_IN -> builtInCameraSource(context, CameraSource.BUILT_IN, configuration.cameraImageProfiles)
        CameraSource.BUILT_IN_FRONT -> builtInCameraSource(context, CameraSource.BUILT_IN_FRONT, configuration.cameraImageProfiles)
        CameraSource.USB -> mainUvcSource()
        // The dual modes stream the front built-in camera as their main picture; dual USB does so
        // only when no USB camera is connected.
        CameraSource.DARTS_DUAL -> builtInCameraSource(context, CameraSource.BUILT_IN_FRONT, configuration.cameraImageProfiles)
        CameraSource.DARTS_DUAL_USB -> connectedUvcDevices(context).let { cameras ->
            if (cameras.isNotEmpty()) fixedFocusUvcSource(context, profiles = configuration.cameraImageProfiles)
            else builtInCameraSource(context, CameraSource.BUILT_IN_FRONT, configuration.cameraImageProfiles)
        }
        CameraSource.AUTO -> {
            /** Prefer a USB camera that is not assigned as an extra camera; otherwise use the back camera. */
            val unassignedCamera = connectedUvcDevices(context).any { device ->
                !(multiCamera && configuration.extraCameras.any { camera ->
                    camera.source == ExtraCameraSource.USB && camera.usbKey == uvcCameraKey(context, device)
                })
            }
            // A connected USB camera that is not reserved as an extra camera makes AUTO choose a
            // USB source.
            if (unassignedCamera) mainUvcSource()
            else builtInCameraSource(context, CameraSource.BUILT_IN, configuration.cameraImageProfiles)
        }
    }

    /** Selects and verifies the configured microphone input. */
    private fun configuredMicrophoneSource(): PreparedAudioSource {
        val preference = configuration.audioInput
        // Preflight chooses the device and capture format; the sync delay is looked up for the
        // configured camera source and input.
        val selection = AudioInputPreflight.select(context, preference)
        val syncDelay = configuration.audioSyncDelayProfiles.delayFor(configuration.cameraSource, preference)
        /** A USB microphone gets a coordinator shared with the USB cameras. */
        val coordinator = selection.takeIf { AudioInputDevices.isUsbInput(it.requestedDevice) }
            ?.let { UsbAudioCoordinator() }
        // The lambda tells the microphone source whether the camera is ready and video has been
        // encoded; the source evaluates it itself.
        val source = AudioSyncMicrophoneSource(context, preference, syncDelay,
            configuration.microphoneVolumePercent, coordinator) { cameraReady && lastEncodedFrameAt > 0 }
        // Recorded before returning, so the health loop and audioReady check this microphone.
        microphone = source
        /** 32 kHz capture is encoded at 48 kHz. */
        return PreparedAudioSource(selection.format.copy(
            sampleRate = if (selection.format.sampleRate == 32_000) 48_000
            else selection.format.sampleRate
        ), source, coordinator)
    }

    /**
     * A new checker per candidate stream, bound to the generation of its pipeline.
     */
    private fun checker(thisGeneration: Long) = object : ConnectChecker {
        override fun onConnectionSuccess() {
            if (thisGeneration == generation.get()) {
                // A successful connection resets the retry count and send tracking, and starts the
                // stall timers from now.
                reconnectAttempts.set(0); reconnectScheduled = false; lastBytesSent = -1; lastSendProgressAt = 0
                connectedAt = SystemClock.elapsedRealtime(); connecting.set(false); connected.set(true)
                StreamingDiagnostics.event("RTMP", "Broadcast connection established")
            }
        }
        override fun onConnectionFailed(reason: String) {
            // A local test ignores connection failures. Otherwise the lock is taken, because
            // reconnect and recordFailure change shared state.
            if (!localTest) synchronized(this@RootEncoderStreamingEngine) {
                if (thisGeneration == generation.get() && failure == null) {
                    if (!reconnect(thisGeneration, reason)) {
                        recordFailure(StreamerState.NETWORK_ERROR, "Broadcast connection failed: $reason")
                    }
                }
            }
        }
        // A disconnect only clears connected; reconnects are started from onConnectionFailed and
        // the send-stall check.
        override fun onDisconnect() { if (thisGeneration == generation.get()) connected.set(false) }
        override fun onAuthError() {
            synchronized(this@RootEncoderStreamingEngine) {
                // Authentication errors are not retried; they fail a live stream at once.
                if (thisGeneration == generation.get() && !localTest) recordFailure(StreamerState.NETWORK_ERROR, "Broadcast authentication failed")
            }
        }
        override fun onAuthSuccess() {
            if (thisGeneration == generation.get()) StreamingDiagnostics.event("RTMP", "Broadcast authentication succeeded")
        }
        override fun onNewBitrate(bitrate: Long) {}
    }

    /**
     * Overlay positions last submitted, compared by applyOverlays to detect moves.
     */
    private data class OverlayLayout(val scoreX: Int, val scoreY: Int, val logoX: Int, val logoY: Int)
    /**
     * An audio source with the format to encode and the USB coordinator it shares with the
     * cameras.
     */
    private data class PreparedAudioSource(
        val format: AudioCaptureFormat,
        val source: AudioSource,
        val coordinator: UsbAudioCoordinator?
    )

    /**
     * All sizes are 16:9; any height not listed gives 1280x720, so 1440 becomes 1280x720.
     */
    private fun resolution(height: Int) = when (height) {
        240 -> 426 to 240; 360 -> 640 to 360; 480 -> 854 to 480; 720 -> 1_280 to 720
        1_080 -> 1_920 to 1_080; 2_160 -> 3_840 to 2_160; else -> 1_280 to 720
    }

    private companion object {
        private const val AUDIO_BITRATE = 96_000
        private const val SILENT_AUDIO_BITRATE = 32_000
        /**
         * Delays for reconnect attempts 1 to 5; later attempts reuse 15000 ms.
         */
        private val RTMP_RECONNECT_DELAYS_MS = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000)
        /**
         * Time without any bytes sent, while video is still encoding, before the upload counts as
         * stalled.
         */
        private const val SEND_STALL_MS = 12_000L
        /** How long a newly opened camera may deliver no frames before it counts as failed. */
        private const val CAMERA_FIRST_FRAME_MS = 12_000L
        /** After a camera switch the picture counts as ready for this long. */
        private const val CAMERA_SWITCH_GRACE_MS = 10_000L
        /**
         * One keyframe every 2 seconds of video.
         */
        private const val I_FRAME_INTERVAL_SECONDS = 2
        /** Consecutive low-delivery health samples, two seconds apart, before leaving 60 fps. */
        private const val SMOOTH_FPS_LOW_SAMPLES = 8
        private const val DEFAULT_CAMERA_ZOOM = 1f
        private const val MIN_CAMERA_ZOOM = 1f
        private const val MAX_CAMERA_ZOOM = 3f
        private const val SILENT_AUDIO_SAMPLE_RATE = 44_100
        /**
         * Retry limit given to the RTMP client; it also appears as the denominator of the
         * reconnect log line.
         */
        private const val RTMP_RECONNECT_ATTEMPTS = 10
    }
}
