/*
 * Feeds a network camera's video into the streaming library's VideoSource by drawing it onto the
 * supplied SurfaceTexture, either through an ExoPlayer RTSP pipeline or, when settings.isHttp is
 * true, through an MJPEG session. start creates a Session that owns its own HandlerThread.
 * Opening, retrying, failing and a once-a-second watchdog all run as posts on that thread's
 * handler, and stop tears everything down on the same thread. Each attempt bumps the session's
 * serial, and every callback checks both the session identity and the serial it captured, so
 * events from a superseded attempt are dropped. Decoded 16-bit PCM is mirrored, with timestamps,
 * to an optional camera audio source, and video release times are reported to that source's clock.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.rtsp.RtspMediaSource
import androidx.media3.exoplayer.upstream.DefaultAllocator
import com.pedro.common.TimeUtils
import com.pedro.encoder.input.sources.OrientationConfig
import com.pedro.encoder.input.sources.OrientationForced
import com.pedro.encoder.input.sources.video.VideoSource
import com.elviza.androidstreamer.config.IpCameraSettings
import com.elviza.androidstreamer.diagnostics.StreamingDiagnostics
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLException

internal class IpCameraVideoSource(
    private val context: Context,
    private val settings: IpCameraSettings,
) : VideoSource() {
    /**
     * Holds the per-start state. start creates a fresh Session each time, so runnables still
     * queued from an earlier session fail the current() check and do nothing.
     */
    private class Session(
        val thread: HandlerThread,
        val handler: Handler,
        val surface: Surface,
        val texture: SurfaceTexture,
    ) {
        var player: ExoPlayer? = null
        var mjpeg: MjpegCameraSession? = null
        /**
         * Generation counter that open, retry and fail all increment. A callback holding an older
         * value becomes a no-op. It is volatile because the frame metadata listener runs off the
         * session thread.
         */
        @Volatile var serial = 0L
        @Volatile var firstFrame = false
        @Volatile var lastFrameAt = 0L
        /**
         * Incremented once per frame by the MJPEG and video-metadata callbacks, then drained by
         * watch into measuredFps.
         */
        val frames = AtomicLong()
        /**
         * Shared with the load control so that watch can read totalBytesAllocated as a backlog
         * signal. It uses 64 KiB segments.
         */
        val allocator = DefaultAllocator(true, 64 * 1024)
        /**
         * Shown in captureDescription until onTracksChanged replaces it with the label of the
         * selected video format.
         */
        var codec = "H.264/H.265"
        /**
         * Drives the back-off in retry and is reset to zero by watch once video has been stable
         * for RECOVERED_AFTER_MS.
         */
        var reconnects = 0
        /**
         * Time of the latest open. The stale check uses the later of this and lastFrameAt, so each
         * new attempt gets a full 15 s before it counts as stale.
         */
        var attemptAt = SystemClock.elapsedRealtime()
        var measuredAt = SystemClock.elapsedRealtime()
        /**
         * Set while a reopen is scheduled. It makes further retry calls, and the stale and backlog
         * checks in watch, skip until open clears it.
         */
        var retryPending = false
    }

    /**
     * Null when stopped. It is compared by identity in current() so that callbacks can tell
     * whether their session is still the live one.
     */
    @Volatile private var session: Session? = null

    /**
     * Stays 16:9 until the first MJPEG frame or ExoPlayer video size arrives.
     */
    var frameAspectRatio = 16f / 9f
        private set
    var measuredFps = 0f
        private set
    /**
     * Once set, retry refuses to run, so a failed session stays idle until stop and then start,
     * which clears it.
     */
    var failureReason: String? = null
        private set
    var failureNeedsAttention = false
        private set
    var captureDescription = "IP camera: waiting for network input"
        private set
    /**
     * True only while a session exists, a frame has been seen for this attempt, and the last frame
     * arrived less than 4 s ago.
     */
    val hasFreshFrames: Boolean
        get() = session?.let {
            it.firstFrame && it.lastFrameAt > 0L && SystemClock.elapsedRealtime() - it.lastFrameAt < 4_000L
        } == true
    /**
     * When null at open time, the audio track is disabled, and no audio is mirrored or required.
     */
    @Volatile internal var cameraAudio: IpCameraAudioSource? = null

    /**
     * Returns true only for positive width, height and fps; settings.validated() is called first.
     */
    override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
        settings.validated()
        return width > 0 && height > 0 && fps > 0
    }

    override fun getOrientationConfig(): OrientationConfig =
        OrientationConfig(forcedOrientation = OrientationForced.LANDSCAPE)

    /**
     * Stays true while reconnecting and after fail, because only stop clears the session.
     */
    override fun isRunning(): Boolean = session != null

    override fun release() = stop()

    /**
     * Does nothing if a session already exists. open and the first watch run on the new thread,
     * and watch then reschedules itself every second.
     */
    @Synchronized
    override fun start(surfaceTexture: SurfaceTexture) {
        if (session != null) return
        setSurfaceTexture(surfaceTexture)
        failureReason = null
        failureNeedsAttention = false
        val thread = HandlerThread("StreamON-IP-camera").also { it.start() }
        val next = Session(thread, Handler(thread.looper), Surface(surfaceTexture), surfaceTexture)
        // Assigned before posting, so current(next) already holds when the posted block runs.
        session = next
        next.handler.post {
            open(next)
            watch(next)
        }
    }

    private fun current(active: Session): Boolean = session === active

    /**
     * Resets the per-attempt state, captures a new generation, releases any previous player or
     * MJPEG session, then builds the new pipeline. Any exception during setup becomes a retry.
     */
    private fun open(active: Session) {
        if (!current(active)) return
        active.retryPending = false
        active.attemptAt = SystemClock.elapsedRealtime()
        active.firstFrame = false
        active.lastFrameAt = 0L
        // For example, if serial was 3 this attempt is generation 4. A retry or fail moves serial
        // to 5, so callbacks from attempt 4 stop acting.
        val generation = ++active.serial
        // Cleared before the new stream, so audio from the previous connection is not joined to
        // the new timestamps.
        cameraAudio?.resetStream()
        try {
            Log.setLogLevel(Log.LOG_LEVEL_OFF)
            active.player?.release()
            active.player = null
            active.mjpeg?.close()
            active.mjpeg = null
            // The MJPEG path draws onto the same surface and texture and returns early, so no
            // ExoPlayer is built.
            if (settings.isHttp) {
                val mjpeg = MjpegCameraSession(settings, active.handler, active.surface, active.texture, width, height, fps,
                    onFrame = { w, h ->
                        if (current(active) && active.serial == generation) {
                            // A 1280×720 frame gives about 1.778.
                            frameAspectRatio = w.toFloat() / h.toFloat()
                            active.firstFrame = true
                            active.lastFrameAt = SystemClock.elapsedRealtime()
                            active.frames.incrementAndGet()
                            val detail = "IP camera: $w×$h · ${IpCameraFormats.transport(settings)}"
                            // Logs only when the size or transport text changes, not once per
                            // frame.
                            if (captureDescription != detail) {
                                captureDescription = detail
                                StreamingDiagnostics.event("IP camera", detail)
                            }
                        }
                    },
                    onError = { message, retry, needsAttention ->
                        if (current(active) && active.serial == generation) {
                            // The error callback's retry flag chooses between the back-off path
                            // and a terminal failure with the given attention flag.
                            if (retry) retry(active, message) else fail(active, message, needsAttention)
                        }
                    },
                )
                mjpeg.start()
                active.mjpeg = mjpeg
                captureDescription = "IP camera: connecting over ${IpCameraFormats.transport(settings)}"
                StreamingDiagnostics.event("IP camera", captureDescription)
                return
            }
            val appContext = context.applicationContext
            val renderersFactory = object : DefaultRenderersFactory(appContext) {
                override fun buildAudioRenderers(
                    context: Context,
                    extensionRendererMode: Int,
                    mediaCodecSelector: MediaCodecSelector,
                    enableDecoderFallback: Boolean,
                    audioSink: AudioSink,
                    eventHandler: Handler,
                    eventListener: AudioRendererEventListener,
                    out: ArrayList<Renderer>,
                ) {
                    // Register the G.711 renderer ahead of the default audio renderers.
                    out.add(CameraG711Renderer(eventHandler, eventListener, audioSink))
                    super.buildAudioRenderers(
                        context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback,
                        audioSink, eventHandler, eventListener, out,
                    )
                }

                // Float output is disabled no matter what flag is requested, so the sink can be
                // configured with 16-bit PCM and the pcm16 check below can match.
                override fun buildAudioSink(
                    context: Context,
                    enableFloatOutput: Boolean,
                    enableAudioOutputPlaybackParams: Boolean,
                ): AudioSink {
                    val base = DefaultAudioSink.Builder(context)
                        .setEnableFloatOutput(false)
                        .build()
                    // Wraps the real sink so that every byte it accepts can also be copied to
                    // cameraAudio.
                    return object : ForwardingAudioSink(base) {
                        private var rate = 0
                        private var channels = 0
                        private var pcm16 = false
                        private var previousBuffer: ByteBuffer? = null
                        private var initialPosition = 0

                        // Records the format so handleBuffer can decide whether the data can be
                        // mirrored and can convert byte offsets to time.
                        override fun configure(audioSinkConfig: AudioSink.AudioSinkConfig) {
                            val format = audioSinkConfig.format
                            rate = format.sampleRate
                            channels = format.channelCount
                            pcm16 = format.pcmEncoding == C.ENCODING_PCM_16BIT
                            super.configure(audioSinkConfig)
                        }

                        override fun handleBuffer(
                            buffer: ByteBuffer,
                            presentationTimeUs: Long,
                            encodedAccessUnitCount: Int,
                        ): Boolean {
                            // The same buffer may be handed over several times until it is fully
                            // consumed; remember its start to offset the timestamp of later parts.
                            if (previousBuffer !== buffer) {
                                previousBuffer = buffer
                                initialPosition = buffer.position()
                            }
                            val position = buffer.position()
                            // The duplicate shares content with the original but has its own
                            // position and limit, so narrowing it below leaves the sink's buffer
                            // untouched.
                            val copy = buffer.duplicate()
                            // The sink may accept only part of the buffer; end minus position is
                            // what it took in this call.
                            val consumed = super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount)
                            val end = buffer.position()
                            // Only mono/stereo 16-bit PCM is mirrored to the camera audio source.
                            if (pcm16 && rate > 0 && channels in 1..2 &&
                                end > position && current(active) && active.serial == generation
                            ) {
                                (copy as Buffer).position(position)
                                (copy as Buffer).limit(end)
                                // Worked example: 16-bit stereo at 48000 Hz, where 9600 bytes of
                                // this buffer were taken in earlier calls. That gives 9600/4 =
                                // 2400 frames, and 2400 × 1,000,000 / 48000 = 50,000 µs added to
                                // presentationTimeUs.
                                cameraAudio?.offer(
                                    copy,
                                    rate,
                                    channels,
                                    (position - initialPosition) / (channels * 2) * 1_000_000L / rate + presentationTimeUs,
                                )
                            }
                            // Forgets the buffer once it is fully consumed, so a reused buffer
                            // object is treated as new data next time.
                            if (consumed) previousBuffer = null
                            return consumed
                        }
                    }
                }
            }.setEnableDecoderFallback(true)
                // Only hardware decoders for supported video formats; audio decoders stay
                // as Media3 lists them.
                .setMediaCodecSelector { mime, secure, tunneling ->
                    if (mime.startsWith("video/") && !IpCameraFormats.video(mime)) {
                        // An empty list leaves Media3 with no decoder, so that video format cannot
                        // be rendered.
                        emptyList<MediaCodecInfo>()
                    } else {
                        MediaCodecSelector.DEFAULT.getDecoderInfos(mime, secure, tunneling)
                            .filterNot { mime.startsWith("video/") && !it.hardwareAccelerated }
                    }
                }
            // The player uses the session looper, so its listener callbacks run on the same thread
            // as open, retry and watch. The load control starts playback after 100 ms, targets 250
            // to 1500 ms of buffer and keeps no back buffer, which keeps latency low.
            val player = ExoPlayer.Builder(appContext, renderersFactory)
                .setLooper(active.handler.looper)
                .setLoadControl(
                    DefaultLoadControl.Builder()
                        .setAllocator(active.allocator)
                        .setTargetBufferBytes(8 * 1024 * 1024)
                        .setBufferDurationsMs(250, 1_500, 100, 250)
                        .setBackBuffer(0, false)
                        .build(),
                )
                .build()
            active.player = player
            // Muted locally. Decoded audio still passes through the sink's handleBuffer, where it
            // is mirrored.
            player.volume = 0f
            // false means the player does not manage audio focus.
            player.setAudioAttributes(AudioAttributes.DEFAULT, false)
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, cameraAudio == null)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .build()
            player.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) {
                    if (!current(active) || active.serial != generation) return
                    // Walks the cause chain, capped at 16 links so a cyclic chain cannot loop
                    // forever.
                    val tls = generateSequence<Throwable>(error) { it.cause }.take(16).any { it is SSLException }
                    val auth = generateSequence<Throwable>(error) { it.cause }.take(16).any {
                        // The regex matches RTSP failure messages such as "DESCRIBE 401" or "SETUP
                        // 403".
                        it is RtspMediaSource.RtspPlaybackException &&
                            Regex("^(?:OPTIONS|DESCRIBE|SETUP|PLAY|GET_PARAMETER) (?:401|403)$").matches(it.message.orEmpty())
                    }
                    // TLS and access failures are terminal and flagged for attention, so no
                    // automatic reconnect occurs. Every other error goes through back-off.
                    if (tls) {
                        fail(
                            active,
                            "Camera TLS verification failed. Use a trusted certificate and matching hostname, or enter its independently verified SHA-256 fingerprint. Never disable certificate checks.",
                            needsAttention = true,
                        )
                    } else if (auth) {
                        fail(
                            active,
                            "Camera rejected access. Check its login and viewing permissions. Automatic login retries stopped to avoid account lockout.",
                            needsAttention = true,
                        )
                    } else {
                        retry(active, "Network connection/format failed (${error.errorCodeName}). Check address, credentials and standard H.264/H.265 camera settings; disable smart codecs.")
                    }
                }

                override fun onVideoSizeChanged(size: VideoSize) {
                    if (current(active) && active.serial == generation && size.width > 0 && size.height > 0) {
                        // pixelWidthHeightRatio handles non-square pixels. For example, 1440×1080
                        // with a ratio of 4/3 gives 1920/1080, about 1.778.
                        frameAspectRatio = size.width.toFloat() * size.pixelWidthHeightRatio / size.height.toFloat()
                        captureDescription = "IP camera: ${size.width}×${size.height} ${active.codec} · ${IpCameraFormats.transport(settings)}"
                        StreamingDiagnostics.event("IP camera", captureDescription)
                    }
                }

                override fun onRenderedFirstFrame() {
                    if (current(active) && active.serial == generation) active.firstFrame = true
                }

                override fun onTracksChanged(tracks: Tracks) {
                    if (!current(active) || active.serial != generation || tracks.isEmpty) return
                    // Collects the formats of the selected tracks across all track groups.
                    val selected = tracks.groups.flatMap { group ->
                        (0 until group.length)
                            .filter { group.isTrackSelected(it) }
                            .map { group.getTrackFormat(it) }
                    }
                    val video = selected.firstOrNull { IpCameraFormats.video(it.sampleMimeType) }
                    // With no usable video the failure is terminal but not flagged for attention.
                    if (video == null) {
                        fail(
                            active,
                            "No usable hardware H.264/H.265 video. Try standard H.264 at 1080p; disable H.264+/H.265+ smart codecs. The app does not change camera profiles automatically.",
                        )
                        return
                    }
                    // Selected audio is required only when a camera audio source is attached.
                    if (cameraAudio != null && selected.none { IpCameraFormats.audio(it.sampleMimeType) }) {
                        fail(
                            active,
                            "No supported camera audio selected. Use AAC, G.711, Opus, AMR or PCM, or select the tablet/USB microphone. G.726 is not supported.",
                        )
                        return
                    }
                    active.codec = IpCameraFormats.videoLabel(video.sampleMimeType)
                    val inputAudio = selected.firstOrNull { IpCameraFormats.audio(it.sampleMimeType) }?.sampleMimeType ?: "disabled"
                    StreamingDiagnostics.event("IP camera", "Selected ${active.codec}; input audio=$inputAudio; ${IpCameraFormats.transport(settings)}")
                }
            })
            // Runs on the playback thread. releaseNs is on the System.nanoTime clock, so its
            // distance from now is added to TimeUtils.getCurrentTimeMicro(). A frame due 5 ms from
            // now gets +5000 µs.
            player.setVideoFrameMetadataListener { presentationUs, releaseNs, _, _ ->
                if (current(active) && active.serial == generation) {
                    active.lastFrameAt = SystemClock.elapsedRealtime()
                    active.frames.incrementAndGet()
                    cameraAudio?.clock?.video(
                        presentationUs,
                        TimeUtils.getCurrentTimeMicro() + ((releaseNs - System.nanoTime()) / 1_000L),
                    )
                }
            }
            player.setVideoSurface(active.surface)
            val factory = RtspMediaSource.Factory()
                .setForceUseRtpTcp(settings.preferTcp || settings.isTls)
                .setTimeoutMs(12_000)
                .setDebugLoggingEnabled(false)
                .setUserAgent("StreamON")
            if (settings.isTls) factory.setSocketFactory(CameraTls(settings))
            player.setMediaSource(factory.createMediaSource(MediaItem.fromUri(settings.connectionUri())))
            player.prepare()
            player.play()
            captureDescription = "IP camera: connecting over ${IpCameraFormats.transport(settings)}"
            StreamingDiagnostics.event("IP camera", captureDescription)
        } catch (e: Exception) {
            // Catches setup errors so they do not escape the handler thread and are turned into a
            // scheduled reconnect.
            retry(active, "IP camera could not open. Check standard H.264/H.265 or HTTP MJPEG, credentials and network access.")
        }
    }

    /**
     * Ignored for a stale session, while a reopen is already pending, or after a terminal failure.
     * Bumping serial silences the current attempt's callbacks before open runs again after the
     * delay.
     */
    private fun retry(active: Session, message: String) {
        if (!current(active) || active.retryPending || failureReason != null) return
        active.reconnects++
        active.retryPending = true
        active.serial++
        runCatching { active.player?.stop() }
        active.mjpeg?.close()
        cameraAudio?.resetStream()
        // The delay is 2 s per reconnect, capped at 30 s: the 1st waits 2 s, the 3rd 6 s, and the
        // 15th or later 30 s.
        val delay = (2_000L * active.reconnects).coerceAtMost(MAX_RETRY_DELAY_MS)
        captureDescription = "IP camera reconnecting (attempt ${active.reconnects}; next in ${delay / 1_000L} s)"
        StreamingDiagnostics.event("IP camera", "$captureDescription. $message")
        active.handler.postDelayed({ open(active) }, delay)
    }

    /**
     * Terminal failure: it stops media and schedules no reopen. The session and its watchdog stay
     * alive, so isRunning stays true until stop.
     */
    private fun fail(active: Session, message: String, needsAttention: Boolean = false) {
        if (!current(active)) return
        failureNeedsAttention = needsAttention
        failureReason = message
        active.serial++
        runCatching { active.player?.stop() }
        active.mjpeg?.close()
        StreamingDiagnostics.event("IP camera", message)
    }

    /**
     * Runs every second while the session is current. It updates fps, resets back-off after
     * recovery, and reconnects on stale video or a playback backlog.
     */
    private fun watch(active: Session) {
        if (!current(active)) return
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - active.measuredAt
        if (elapsed >= 2_000L) {
            // For example, 50 frames counted over 2000 ms gives 25 fps.
            measuredFps = active.frames.getAndSet(0L).toFloat() * 1_000f / elapsed.toFloat()
            active.measuredAt = now
        }
        // Once a restored source has produced video for 30 seconds, reset the
        // reconnect count so the retry delay starts over.
        if (active.reconnects > 0 && !active.retryPending && active.firstFrame &&
            now - active.lastFrameAt < 4_000L && now - active.attemptAt > RECOVERED_AFTER_MS) {
            StreamingDiagnostics.event("IP camera", "Video stable again after ${active.reconnects} reconnect(s)")
            active.reconnects = 0
        }
        // Before the first frame this fires 15 s after the attempt started; afterwards it fires 15
        // s after the last frame.
        val stale = now - maxOf(active.lastFrameAt, active.attemptAt) > 15_000L
        if (failureReason == null && !active.retryPending && stale) {
            retry(active, "No fresh network video. Check camera power, Ethernet/Wi-Fi and the selected stream.")
        }
        if (failureReason == null && !active.retryPending) {
            // A backlog means more than 3 s of buffered media or more than 32 MiB allocated.
            // Reconnecting discards it to restore low latency.
            val behind = runCatching { active.player?.let { it.totalBufferedDuration > 3_000L } == true }.getOrDefault(false) ||
                active.allocator.totalBytesAllocated > 32 * 1024 * 1024
            if (behind) retry(active, "Network playback fell behind. Reduce the camera bitrate/resolution or improve the network.")
        }
        // Keeps rescheduling itself. Once the session is no longer current, the early return ends
        // the loop.
        active.handler.postDelayed({ watch(active) }, 1_000L)
    }

    /**
     * Clears session first, so every queued open, watch or callback sees itself as stale. The
     * MJPEG session is closed right away and again on its thread, and the player and surface are
     * released on the session thread.
     */
    @Synchronized
    override fun stop() {
        val active = session ?: return
        session = null
        active.mjpeg?.close()
        val done = CountDownLatch(1)
        active.handler.post {
            runCatching { active.mjpeg?.close() }
            runCatching { active.player?.release() }
            runCatching { active.surface.release() }
            // quitSafely lets messages that are already due run first, and they return early
            // because the session is gone.
            active.thread.quitSafely()
            done.countDown()
        }
        // Waits up to 3 s, except when called on the session thread itself, where waiting would
        // block the very block it waits for.
        if (Thread.currentThread() !== active.thread) runCatching { done.await(3, TimeUnit.SECONDS) }
        cameraAudio?.resetStream()
    }

    private companion object {
        private const val MAX_RETRY_DELAY_MS = 30_000L
        private const val RECOVERED_AFTER_MS = 30_000L
    }
}
