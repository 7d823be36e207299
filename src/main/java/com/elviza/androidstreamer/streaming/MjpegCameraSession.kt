/*
 * Pulls a multipart MJPEG stream from an IP camera on a background daemon thread and paints the
 * newest JPEG onto a Surface on the Handler's thread at a capped frame rate. The reader thread
 * only ever stores the most recent frame in an atomic slot, so slow drawing drops frames instead
 * of queueing them. The draw runnable takes that frame, decodes it with power-of-two downsampling
 * and bitmap reuse, resizes the SurfaceTexture buffer when the decoded size changes, and
 * reschedules itself. Call start once; close stops both sides, and failures from either side reach
 * onError on the handler thread.
 */
package com.elviza.androidstreamer.streaming

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.SystemClock
import android.view.Surface

import com.elviza.androidstreamer.config.IpCameraSettings

import java.io.IOException
import java.io.PushbackInputStream
import java.util.concurrent.atomic.AtomicReference

import javax.net.ssl.SSLException

import kotlin.math.max

internal class MjpegCameraSession(
    private val settings: IpCameraSettings,
    private val handler: Handler,
    private val surface: Surface,
    private val texture: SurfaceTexture,
    private val outputWidth: Int,
    private val outputHeight: Int,
    private val fps: Int,
    private val onFrame: (Int, Int) -> Unit,
    private val onError: (String, Boolean, Boolean) -> Unit,
) : AutoCloseable {
    /**
     * Written by close and read on both the reader thread and the handler thread, hence volatile.
     */
    @Volatile private var active = true
    /**
     * Single-slot handoff: the reader overwrites it and draw empties it with getAndSet(null), so
     * at most one undrawn frame is held.
     */
    private val latest = AtomicReference<ByteArray?>()
    private val http = CameraHttp(settings)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * This field and the three below are touched only on the handler thread, by draw and by the
     * cleanup that close posts.
     */
    private var reusableBitmap: Bitmap? = null
    private var bufferWidth = 0
    private var bufferHeight = 0
    private var badDecodes = 0

    private val reader = Thread({
        try {
            val response = http.open()
            // Lengthless parts are split by scanning ahead for the boundary, which needs pushback.
            val reader = MjpegReader(PushbackInputStream(response.body, 256), response.header("content-type").orEmpty())
            var discarded = 0
            while (active) {
                // Up to 25 bad frames in a row are skipped; the 26th is rethrown and ends the
                // reader, and any good frame resets the count.
                try { latest.set(reader.next()); discarded = 0 } catch (error: MjpegBadFrameException) { if (++discarded > MAX_CONSECUTIVE_BAD_FRAMES) throw error }
            }
        } catch (error: Exception) {
            val message = when (error) {
                is CameraHttpFailure -> error.publicMessage
                is SSLException -> "Camera TLS verification failed. Check its trusted certificate/hostname or independently verified SHA-256 fingerprint."
                is IllegalArgumentException -> "Camera response is not supported multipart MJPEG. Check the exact URL, authentication settings and frame size."
                else -> "MJPEG connection ended. Check camera power and the network."
            }
            // Retryable HTTP failures and plain I/O errors such as dropped connections or stream
            // end allow a retry; TLS and format errors do not.
            val canRetry = error is CameraHttpFailure && error.retryable || error is IOException && error !is CameraHttpFailure && error !is SSLException
            val needsAttention = error is CameraHttpFailure && error.credentialsRejected || error is SSLException
            // The second active check drops the error if close ran between posting and running.
            if (active) handler.post { if (active) onError(message, canRetry, needsAttention) }
        } finally { http.close() }
    }, "StreamON-MJPEG-reader").apply { isDaemon = true }

    private val draw = object : Runnable {
        override fun run() {
            if (!active) return
            val started = SystemClock.uptimeMillis()
            try {
                latest.getAndSet(null)?.let { frame ->
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(frame, 0, frame.size, bounds)
                    // Sides above 8192 or more than 34 million pixels throw here and count as a
                    // bad decode.
                    require(bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192 && bounds.outWidth.toLong() * bounds.outHeight <= 34_000_000L) { "Unsupported JPEG dimensions" }
                    // Downsample by powers of two until the frame is at most twice the output (or 1080p) size.
                    var sample = 1
                    // Example with 1280x720 output: the limit is 3840x2160, so a 3840x2160 frame
                    // keeps sample 1, while a 7680x4320 frame needs sample 2.
                    while (bounds.outWidth / sample > max(outputWidth, 1920) * 2 || bounds.outHeight / sample > max(outputHeight, 1080) * 2) sample *= 2
                    // RGB_565 halves memory compared with ARGB_8888, and inBitmap lets the
                    // previous bitmap's memory be decoded into.
                    val options = BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.RGB_565; inMutable = true; inBitmap = reusableBitmap }
                    val bitmap = try {
                        BitmapFactory.decodeByteArray(frame, 0, frame.size, options)
                    } catch (reuseRejected: IllegalArgumentException) {
                        reusableBitmap?.recycle()
                        reusableBitmap = null
                        options.inBitmap = null
                        BitmapFactory.decodeByteArray(frame, 0, frame.size, options)
                    } ?: error("Invalid JPEG")
                    // A fresh bitmap was returned, so the old one is no longer drawn and can be
                    // recycled.
                    if (reusableBitmap !== bitmap) reusableBitmap?.recycle()
                    reusableBitmap = bitmap
                    // The buffer follows the decoded, possibly downsampled, size; the bitmap is
                    // then stretched over the whole canvas.
                    if (bitmap.width != bufferWidth || bitmap.height != bufferHeight) { texture.setDefaultBufferSize(bitmap.width, bitmap.height); bufferWidth = bitmap.width; bufferHeight = bitmap.height }
                    val canvas = surface.lockCanvas(null)
                    try { canvas.drawColor(Color.BLACK); canvas.drawBitmap(bitmap, null, Rect(0, 0, canvas.width, canvas.height), paint) } finally { surface.unlockCanvasAndPost(canvas) }
                    // Reports the source JPEG size, not the sampled size.
                    onFrame(bounds.outWidth, bounds.outHeight)
                    badDecodes = 0
                }
            } catch (error: Exception) {
                // After 25 consecutive failures the error is reported once and the loop stops,
                // because it is not rescheduled.
                if (++badDecodes > MAX_CONSECUTIVE_BAD_FRAMES) {
                    onError("MJPEG decoding/rendering failed. Lower the camera MJPEG resolution or use H.264/H.265 RTSP.", false, false)
                    return
                }
            }
            // Delay is the frame interval minus drawing time, with fps clamped to 1..30 and at
            // least 1 ms; at 30 fps a 10 ms draw gives 33 - 10 = 23 ms.
            if (active) handler.postDelayed(this, (1000L / fps.coerceIn(1, 30) - (SystemClock.uptimeMillis() - started)).coerceAtLeast(1))
        }
    }

    fun start() { reader.start(); handler.post(draw) }
    override fun close() {
        // Clearing active first stops both loops; closing the HTTP connection unblocks the
        // reader's read, and recycling is posted so it runs after any draw already in progress on
        // the handler.
        active = false; handler.removeCallbacks(draw); http.close(); latest.set(null); reader.interrupt(); handler.post { reusableBitmap?.recycle(); reusableBitmap = null }
    }
    private companion object { const val MAX_CONSECUTIVE_BAD_FRAMES = 25 }
}
