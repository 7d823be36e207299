/*
 * Copies each camera transfer into a bounded queue on the caller's thread. A dedicated handler
 * thread then polls every 5 ms to parse the data and wait for parameter sets and a key picture. It
 * creates a hardware AVC codec on first use, feeds it input and drains rendered output to the
 * surface. Codec, pending-picture and parameter-set state is touched only on the worker. The
 * caller side shares only the volatile failure and closed flags. Any error sets failure, which
 * stops both offer and the polling loop; close releases everything on the worker.
 */
package com.elviza.androidstreamer.streaming

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.Surface
import java.nio.ByteBuffer
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Hardware H.264 decode path for UVC cameras: access units are queued, parsed and fed
 * to a hardware MediaCodec that renders straight to [surface].
 */
internal class UsbH264Decoder(
    private val mode: UvcCaptureMode,
    private val surface: Surface,
    private val onFrame: () -> Unit,
    private val onConfigured: (String) -> Unit,
) {
    private data class Input(val bytes: ByteArray, val ptsUs: Long)

    /**
     * Capacity 6: when full, offer fails at once and reports that the decoder cannot keep up,
     * rather than blocking the camera thread.
     */
    private val queue = ArrayBlockingQueue<Input>(6)
    private val worker = HandlerThread("StreamON-USB-AVC").apply { start() }
    private val handler = Handler(worker.looper)
    private var codec: MediaCodec? = null
    /**
     * Stays true until the first key picture is accepted, so pictures arriving earlier are
     * dropped.
     */
    private var waitingForKey = true
    /**
     * Holds a parsed picture that found no free input buffer, so it is retried on a later pass
     * instead of being lost.
     */
    private var pending: Input? = null
    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    /**
     * Last timestamp handed to the codec; each new one is forced above it.
     */
    private var lastPts = 0L
    private val info = MediaCodec.BufferInfo()
    @Volatile
    var failure: String? = null
        private set
    @Volatile
    private var closed = false

    init {
        handler.post { pump() }
    }

    /**
     * The caller keeps ownership of the buffer: duplicate() leaves its position and limit
     * untouched, and the bytes are copied out. The arrival time in microseconds becomes the
     * timestamp.
     */
    fun offer(borrowed: ByteBuffer) {
        if (closed || failure != null) return
        val view = borrowed.duplicate()
        // Validate the size before allocating the copy.
        if (view.remaining() !in 1..H264AccessUnit.MAX_BYTES) {
            failure = "H.264 transfer incomplete or oversized"
            return
        }
        val bytes = ByteArray(view.remaining())
        view.get(bytes)
        if (!queue.offer(Input(bytes, SystemClock.elapsedRealtimeNanos() / 1_000L))) {
            failure = "H.264 decoder cannot keep up; using MJPEG"
        }
    }

    /**
     * Each pass drains output, then makes up to six feed attempts. return@repeat only skips to the
     * next attempt. The pass reschedules itself 5 ms later unless closed or failed.
     */
    private fun pump() {
        if (closed || failure != null) return
        try {
            drain()
            repeat(6) {
                val input = pending ?: nextPicture()?.also { pending = it } ?: return@repeat
                val active = codec ?: return@repeat
                val index = active.dequeueInputBuffer(0L)
                if (index < 0) return@repeat
                val buffer = checkNotNull(active.getInputBuffer(index))
                if (input.bytes.size > buffer.capacity()) {
                    throw IllegalStateException("H.264 access unit exceeds decoder capacity")
                }
                buffer.clear()
                buffer.put(input.bytes)
                // Example: with lastPts 1000, an input stamped 999 or 1000 is sent as 1001, while
                // one stamped 5000 keeps 5000.
                lastPts = maxOf(lastPts + 1L, input.ptsUs)
                active.queueInputBuffer(index, 0, input.bytes.size, lastPts, 0)
                pending = null
                drain()
            }
        } catch (exception: Exception) {
            failure = "H.264 decode failed: ${exception.message ?: exception.javaClass.simpleName}"
        }
        if (!closed && failure == null) handler.postDelayed(::pump, 5L)
    }

    /**
     * Parses up to six queued units per call and remembers the latest SPS and PPS. Units without a
     * picture, arriving before both parameter sets, or arriving before a key picture while waiting
     * are discarded. Once the codec exists, a differing SPS or PPS is fatal because the codec was
     * configured with the earlier ones.
     */
    private fun nextPicture(): Input? {
        repeat(6) {
            val input = queue.poll() ?: return null
            val parsed = H264AccessUnit.parse(input.bytes)
                ?: throw IllegalStateException("Unsupported or malformed H.264 access unit")
            if (codec != null &&
                (parsed.sps?.contentEquals(sps) == false || parsed.pps?.contentEquals(pps) == false)
            ) {
                throw IllegalStateException("Camera changed H.264 parameters mid-stream")
            }
            parsed.sps?.let { sps = it }
            parsed.pps?.let { pps = it }
            if (sps == null || pps == null || !parsed.hasPicture) return@repeat
            if (waitingForKey && !parsed.isKey) return@repeat
            // The codec is created lazily because csd-0 and csd-1 need the stream's own parameter
            // sets.
            if (codec == null) configure()
            waitingForKey = false
            return Input(parsed.bytes, input.ptsUs)
        }
        return null
    }

    /**
     * Tries each matching hardware decoder in list order and keeps the first that configures and
     * starts. A failed candidate is released before the next is tried. Frame-rendered callbacks
     * arrive on the worker handler.
     */
    private fun configure() {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mode.width, mode.height).apply {
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, H264AccessUnit.MAX_BYTES)
            setInteger(MediaFormat.KEY_FRAME_RATE, mode.fps)
            setByteBuffer("csd-0", ByteBuffer.wrap(checkNotNull(sps)))
            setByteBuffer("csd-1", ByteBuffer.wrap(checkNotNull(pps)))
        }
        var lastError: Exception? = null
        for (name in hardwareDecoders(mode)) {
            var candidate: MediaCodec? = null
            try {
                candidate = MediaCodec.createByCodecName(name)
                candidate.configure(format, surface, null, 0)
                candidate.setOnFrameRenderedListener({ _, _, _ ->
                    if (!closed && failure == null) onFrame()
                }, handler)
                candidate.start()
                codec = candidate
                onConfigured(name)
                return
            } catch (exception: Exception) {
                lastError = exception
                runCatching { candidate?.release() }
            }
        }
        // lastError is null only when no candidate was listed, hence the size/rate wording.
        throw IllegalStateException("No usable hardware H.264 decoder: ${lastError?.message ?: "unsupported size/rate"}")
    }

    /**
     * Non-blocking and handles at most 12 output events per call. It stops at the first negative
     * status other than a format change. Codec-config buffers are released without rendering; all
     * others are rendered to the surface.
     */
    private fun drain() {
        val active = codec ?: return
        repeat(12) {
            when (val index = active.dequeueOutputBuffer(info, 0L)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val fmt = active.outputFormat
                    val pixelW = fmt.getInteger(MediaFormat.KEY_WIDTH)
                    val pixelH = fmt.getInteger(MediaFormat.KEY_HEIGHT)
                    // Crop edges are inclusive, and without crop keys the full buffer is used.
                    // Example: a 1920×1088 buffer with crop-bottom 1079 gives outH 1080.
                    val cropRight = if (fmt.containsKey("crop-right")) fmt.getInteger("crop-right") else pixelW - 1
                    val cropLeft = if (fmt.containsKey("crop-left")) fmt.getInteger("crop-left") else 0
                    val cropBottom = if (fmt.containsKey("crop-bottom")) fmt.getInteger("crop-bottom") else pixelH - 1
                    val cropTop = if (fmt.containsKey("crop-top")) fmt.getInteger("crop-top") else 0
                    val outW = cropRight - cropLeft + 1
                    val outH = cropBottom - cropTop + 1
                    if (outW != mode.width || outH != mode.height) {
                        throw IllegalStateException("H.264 output dimensions differ from negotiated mode")
                    }
                }
                else -> {
                    if (index < 0) return
                    active.releaseOutputBuffer(index, (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
                }
            }
        }
    }

    /**
     * Setting closed first stops pump from rescheduling. Release runs on the worker so it never
     * overlaps pump. On the worker itself the latch is not awaited, since the posted release can
     * only run after this returns. Other callers wait at most 3 s.
     */
    fun close() {
        if (closed) return
        closed = true
        val done = CountDownLatch(1)
        handler.post { releaseOnWorker(done) }
        if (Thread.currentThread() != worker) {
            try { done.await(3L, TimeUnit.SECONDS) }
            catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        }
    }

    /**
     * quitSafely and countDown sit in finally so the thread exits and the waiter is released even
     * if cleanup throws.
     */
    private fun releaseOnWorker(done: CountDownLatch) {
        try {
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            codec = null
            queue.clear()
            pending = null
        } finally {
            worker.quitSafely()
            done.countDown()
        }
    }

    companion object {
        /**
         * Any exception while querying the codec list counts as unsupported.
         */
        fun supported(mode: UvcCaptureMode): Boolean = runCatching {
            hardwareDecoders(mode).isNotEmpty()
        }.getOrElse { false }

        /**
         * Keeps AVC decoders that pass the hardware check and report support for the exact width,
         * height and frame rate. Candidates whose capability query throws are skipped.
         */
        private fun hardwareDecoders(mode: UvcCaptureMode): List<String> =
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .filter { !it.isEncoder && hardware(it) && it.supportedTypes.any { type ->
                    type.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true)
                } }
                .filter { codec ->
                    runCatching {
                        val caps = codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).videoCapabilities
                        caps != null && caps.areSizeAndRateSupported(mode.width, mode.height, mode.fps.toDouble())
                    }.getOrDefault(false)
                }
                .map { it.name }
                .distinct()

        /**
         * From Android 10 the platform flag decides. Earlier versions use a name rule: OMX or
         * Codec2 prefixes, excluding the platform's own software codecs and names that suggest
         * software decoding.
         */
        private fun hardware(info: MediaCodecInfo): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isHardwareAccelerated
            val name = info.name.lowercase(Locale.US)
            return (name.startsWith("omx.") || name.startsWith("c2.")) &&
                !name.startsWith("omx.google.") &&
                !name.startsWith("c2.android.") &&
                !name.contains(".sw.") &&
                !name.contains("ffmpeg") &&
                !name.contains("avcodec")
        }
    }
}
