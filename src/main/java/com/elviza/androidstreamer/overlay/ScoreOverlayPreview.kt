/*
 * Shows a dialog that previews the score overlay image, loading it on one background thread and
 * handing the result to the UI thread. The task first asks for a score snapshot when local scoring
 * is enabled. A native snapshot is rendered on the device at 720. Otherwise a PNG is fetched from
 * the server and its size is checked before the full decode. Dismissing the dialog sets a cancel
 * flag, stops the executor and recycles the shown bitmap. A result that arrives after dismissal is
 * recycled instead of displayed.
 */
package com.elviza.androidstreamer.overlay

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.streaming.ElvizaStreamingApi
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object ScoreOverlayPreview {
    fun show(
        activity: Activity,
        configuration: AppConfiguration,
        style: (AlertDialog) -> Unit
    ): AlertDialog {
        // Set by the dismiss listener and checked on the UI thread before a result is applied, so
        // a late load never touches a closed dialog.
        val cancelled = AtomicBoolean(false)
        val executor = Executors.newSingleThreadExecutor()
        // Converts dp to pixels; at density 2.0 the 20dp padding becomes 40px and the 130dp image
        // height becomes 260px.
        val density = activity.resources.displayMetrics.density
        val status = TextView(activity).apply {
            text = activity.getString(R.string.score_loading)
            setTextColor(Color.WHITE)
        }
        val image = ImageView(activity).apply {
            adjustViewBounds = true
            setBackgroundColor(0xff252525.toInt())
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((20 * density).toInt(), (12 * density).toInt(), (20 * density).toInt(), (12 * density).toInt())
            addView(status)
            addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (130 * density).toInt()))
        }
        // Tracks the bitmap currently in the ImageView so dismissal can recycle it; it is written
        // and read only in main-thread callbacks.
        var shown: Bitmap? = null
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.score_preview_title)
            .setView(content)
            .setPositiveButton(R.string.close, null)
            .create()
        dialog.setOnDismissListener {
            cancelled.set(true)
            executor.shutdownNow()
            // The image is cleared before the recycle so the view does not go on drawing a
            // recycled bitmap.
            image.setImageDrawable(null)
            shown?.recycle()
            shown = null
        }
        dialog.show()
        // Runs after show(), since the dialog's buttons and window exist only once it is shown.
        style(dialog)
        executor.execute {
            // Wraps the whole load, so any exception becomes a failure that the UI shows as the
            // unavailable message.
            val result = runCatching {
                val api = ElvizaStreamingApi(configuration)
                // A failed snapshot request is swallowed as null, which falls through to the
                // server PNG path.
                val snapshot = if (configuration.localScoreEnabled) runCatching { api.scoreSnapshot() }.getOrNull() else null
                if (snapshot?.native == true) {
                    val renderer = NativeScoreRenderer(activity.applicationContext)
                    // The finally block closes the renderer even when render throws.
                    try {
                        renderer.render(snapshot, 720, SystemClock.elapsedRealtime()) to
                            activity.getString(R.string.score_source_local)
                    } finally {
                        renderer.close()
                    }
                } else {
                    val bytes = api.scorePng()
                    // The bounds-only decode reads the header without allocating pixels, so
                    // oversized images are rejected before the real decode.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    require(bounds.outWidth in 1..7_680 && bounds.outHeight in 1..4_320)
                    // 7680×4320 passes the per-side check but gives 33,177,600 pixels and fails
                    // this cap; 3840×2160 gives 8,294,400 and passes.
                    require(bounds.outWidth.toLong() * bounds.outHeight <= 16_000_000L)
                    // decodeByteArray yields null for undecodable bytes, and requireNotNull turns
                    // that into a failure.
                    val decoded = requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
                    // The server label gets " · reason" appended only when the snapshot carried a
                    // reason.
                    decoded to activity.getString(R.string.score_source_server) +
                        (snapshot?.reason?.let { " · $it" } ?: "")
                }
            }
            activity.runOnUiThread {
                if (cancelled.get() || activity.isFinishing || activity.isDestroyed) {
                    // The dialog is gone, so the bitmap is never shown.
                    result.getOrNull()?.first?.recycle()
                    return@runOnUiThread
                }
                result.onSuccess { (bitmap, source) ->
                    shown = bitmap
                    image.setImageBitmap(bitmap)
                    status.text = source
                }.onFailure {
                    status.text = activity.getString(R.string.score_preview_unavailable)
                }
            }
            // Lets the executor's only thread end once this task returns; dismissal may already
            // have called shutdownNow.
            executor.shutdown()
        }
        return dialog
    }
}
