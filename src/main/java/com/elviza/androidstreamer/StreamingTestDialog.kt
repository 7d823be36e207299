/*
 * Runs a local audio and video test of the streaming engine inside a dialog, showing a centered
 * 16:9 preview beside a scrolling text report and a microphone level bar. show() builds the views
 * and starts the engine once the preview's SurfaceTexture exists. start() hands engine startup to
 * a single worker thread, which then samples the engine's summary and microphone level every
 * second and posts them to the main thread. Closing the dialog, a startup failure, an engine
 * failure or 120 seconds of running each lead to releasing the engine. The atomic flags coordinate
 * the main thread with the worker.
 */
package com.elviza.androidstreamer

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.usesIpCamera
import com.elviza.androidstreamer.diagnostics.StreamingDiagnostics
import com.elviza.androidstreamer.streaming.RootEncoderStreamingEngine
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class StreamingTestDialog(
    private val activity: Activity,
    private val configuration: AppConfiguration,
    private val height: Int,
    private val includeAudio: Boolean,
    private val onClosed: () -> Unit
) {
    private val engine = RootEncoderStreamingEngine(activity.applicationContext, configuration)
    /**
     * Single-threaded, so startup, the one-second sampling task and the engine release run one
     * after another, never at the same time.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set once by stop(). The worker checks it before posting any UI update, so a late post does
     * not touch views after close.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Ensures startLocalTest runs at most once, even though both the surface callback and the
     * isAvailable check can call start().
     */
    private val started = AtomicBoolean(false)
    /**
     * Polled by the surface-destroyed path, which waits for this flag before releasing the texture
     * the engine may still be drawing into.
     */
    private val engineReleased = AtomicBoolean(false)
    private var dialog: AlertDialog? = null

    fun show() {
        val preview = TextureView(activity)
        val videoFrame = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(preview, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                // Fit a centered 16:9 preview into the space the frame currently has.
                val availableWidth = width
                // Inside apply, height is the frame's own height, not the constructor parameter.
                // For example, an 800x400 frame gives min(800, 711) = 711 wide and 711*9/16 = 399
                // high.
                val availableHeight = height
                val fittedWidth = minOf(availableWidth, availableHeight * 16 / 9)
                val fittedHeight = fittedWidth * 9 / 16
                // Only replaces the layout params when the size changes, which keeps each layout
                // pass from triggering another.
                if (fittedWidth > 0 && (preview.layoutParams.width != fittedWidth || preview.layoutParams.height != fittedHeight)) {
                    preview.layoutParams = FrameLayout.LayoutParams(
                        fittedWidth,
                        fittedHeight,
                        Gravity.CENTER
                    )
                }
            }
        }
        val report = TextView(activity).apply {
            setTextColor(Color.WHITE); textSize = 12f; setPadding(16, 12, 16, 12); text = activity.getString(R.string.av_test_opening, this@StreamingTestDialog.height)
        }
        val meter = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        val controlPanel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(12, 8, 12, 8)
            addView(meter, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(ScrollView(activity).apply { addView(report) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.BLACK)
            addView(videoFrame, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.4f))
            addView(controlPanel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        }
        // Screen height minus 145dp, kept within 135 to 620dp. For example, a 480dp screen gives
        // 335dp, which is 670px at density 2.
        val contentHeight = (activity.resources.configuration.screenHeightDp - 145).coerceIn(135, 620)
        val dialogContent = FrameLayout(activity).apply {
            addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (contentHeight * activity.resources.displayMetrics.density).toInt()))
        }
        val startedAt = SystemClock.elapsedRealtime()
        preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, w: Int, h: Int) = start(preview, report, startedAt, meter)

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, w: Int, h: Int) = Unit

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                close()
                // Release the SurfaceTexture only once the engine has been released or was never started.
                val release = object : Runnable { override fun run() {
                    // Re-polls every 30ms. If the test never started, the texture is released at
                    // once.
                    if (engineReleased.get() || !started.get()) texture.release() else main.postDelayed(this, 30)
                } }
                main.post(release)
                // Returning false leaves releasing the SurfaceTexture to the runnable above.
                return false
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
        dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.test_dialog_title)
            .setView(dialogContent)
            .setPositiveButton(R.string.close, null).create()
            .also { current ->
                current.setOnDismissListener { stop(); onClosed() }
                current.show()
                // The window is widened to 95% of the screen width, for example 1920px becomes
                // 1824px, while its height wraps the content.
                current.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.95).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        // If the surface already exists, the available callback may not fire, so the test is
        // started directly.
        if (preview.isAvailable) start(preview, report, startedAt, meter)
    }

    private fun start(
        preview: TextureView,
        report: TextView,
        startedAt: Long,
        meter: ProgressBar
    ) {
        // The compareAndSet makes only the first caller proceed. Once closed, the test is never
        // started.
        if (closed.get() || !started.compareAndSet(false, true)) return
        worker.execute {
            // Any exception from startup is caught, the engine is released, and the error message
            // is shown unless the dialog is already closed.
            runCatching { engine.startLocalTest(height, preview, includeAudio) }.onFailure {
                StreamingDiagnostics.event("Test", "Startup failed safely: ${it.message}")
                releaseEngine()
                main.post { if (!closed.get()) report.text = activity.getString(R.string.av_test_failed, it.message) }
            }.onSuccess {
                // The first sample comes after one second and then repeats every second on the
                // same worker.
                worker.scheduleWithFixedDelay({
                    val elapsed = (SystemClock.elapsedRealtime() - startedAt) / 1000
                    val state = activity.getString(R.string.test_progress, elapsed.toInt(), height) + "\n" + engine.testSummary + "\n\n" +
                        activity.getString(if (configuration.usesIpCamera) R.string.test_note_ip else R.string.test_note_dual) + " " +
                        activity.getString(R.string.test_note_meter)
                    val microphoneLevel = engine.microphoneLevel
                    main.post { if (!closed.get()) { report.text = state; meter.progress = microphoneLevel } }
                    // The test stops itself after 120 seconds or once the engine reports a
                    // failure. Shutting down the worker ends the periodic task.
                    if (elapsed >= 120 || engine.failureState != null) { releaseEngine(); main.post { if (!closed.get()) report.append(activity.getString(R.string.av_test_stopped)) }; worker.shutdown() }
                }, 1, 1, TimeUnit.SECONDS)
            }
        }
    }

    /**
     * dismiss() also reaches stop() through the dismiss listener, and the compareAndSet in stop()
     * makes the second call do nothing.
     */
    fun close() { dialog?.dismiss(); stop() }

    /**
     * Drops pending main-thread posts, then queues the release before shutting down the worker so
     * it still runs. runCatching absorbs the rejection if the worker shut down in between.
     */
    private fun stop() { if (closed.compareAndSet(false, true)) { main.removeCallbacksAndMessages(null); if (!worker.isShutdown) { runCatching { worker.execute { releaseEngine() } }; worker.shutdown() } } }

    private fun releaseEngine() {
        // The flag is set even when release() throws, so the texture-release polling always ends.
        try { engine.release() } finally { engineReleased.set(true) }
    }
}
