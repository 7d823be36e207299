/*
 * Records the live stream to an MP4 in the app-specific Movies/StreamON folder and, on Android Q
 * and later, copies each finished file into the shared gallery through MediaStore. The nullable
 * file field is the only recording state: start sets it once the recorder accepts the path, stop
 * clears it and hands the file to a single background thread, and check stops early when space
 * runs low. Before each start, makeRoom deletes the oldest recordings, private and public, until
 * the free-space target is met. Call release after the last stop, because a shut-down executor
 * rejects later publish tasks.
 */
package com.elviza.androidstreamer.streaming

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import com.pedro.library.base.StreamBase
import com.pedro.library.base.recording.RecordController
import com.elviza.androidstreamer.diagnostics.StreamingDiagnostics
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Keeps an MP4 of the stream on the tablet.
 *
 * Files are created below this app's Movies folder, then copied into public
 * Movies/StreamON once the recording stops. The copy runs on a background worker.
 */
class LocalRecorder(private val context: Context) {

    /**
     * One thread runs publish tasks one at a time in stop order, and as a daemon it does not keep
     * the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor {
        Thread(it, "StreamON-recording").apply { isDaemon = true }
    }

    /**
     * Holds the target path, and is non-null only from a successful startRecord call until stop.
     */
    private var file: File? = null

    val isRecording: Boolean
        get() = file != null

    fun start(stream: StreamBase, tableNumber: String) {
        // A second start while recording is ignored.
        if (file != null) return

        val folder = privateFolder()
        if (folder == null) {
            StreamingDiagnostics.event("Recording", "No storage available for local recording")
            return
        }

        // makeRoom aims for 3 GB free, but start only needs 1 GB: with 2 GB free and nothing left
        // to delete, 2 GB is still enough and recording begins.
        makeRoom(folder)
        if (folder.freeBytes() < START_MIN_BYTES) {
            StreamingDiagnostics.event("Recording", "Not recording: less than 1024 MB free on the tablet")
            return
        }

        // Keeps at most eight letters or digits, so "12/B" becomes "12B"; an input with none of
        // them gives "StreamON_table_<timestamp>.mp4".
        val table = tableNumber.filter { it.isLetterOrDigit() }.take(8)
        val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
        val name = "StreamON_table${table}_$timestamp.mp4"
        val target = File(folder, name)

        // file is set only when startRecord returns without throwing; errors reported later
        // through onError are only logged and leave file set.
        runCatching {
            stream.startRecord(target.absolutePath, RecordController.RecordTracks.ALL, object : RecordController.Listener {
                override fun onStatusChange(status: RecordController.Status) {
                    if (status == RecordController.Status.RECORDING) {
                        StreamingDiagnostics.event("Recording", "Recording $name")
                    }
                }

                override fun onError(error: Exception?) {
                    StreamingDiagnostics.event("Recording", "Recording error: ${error?.message}")
                }
            })
            file = target
        }.onFailure {
            StreamingDiagnostics.event("Recording", "Could not start local recording: ${it.message}")
        }
    }

    fun check(stream: StreamBase) {
        // Does nothing when not recording, and measures free space on the volume that holds the
        // current file.
        val folder = file?.parentFile ?: return
        // Because freeBytes returns 0 when StatFs fails, an unreadable volume also stops the
        // recording.
        if (folder.freeBytes() < STOP_MIN_BYTES) {
            StreamingDiagnostics.event("Recording", "Stopped: the tablet's storage is almost full")
            stop(stream)
        }
    }

    fun stop(stream: StreamBase?) {
        val finished = file ?: return
        // Cleared before stopping, so a repeated stop or check returns early even when stopRecord
        // throws.
        file = null
        runCatching {
            if (stream?.isRecording == true) stream.stopRecord()
        }
        // The copy can be large, so it runs on the worker rather than the caller's thread.
        worker.execute { publish(finished) }
    }

    fun release() {
        worker.shutdown()
    }

    private fun publish(finished: File) {
        // A missing or empty recording is discarded rather than published.
        if (!finished.exists() || finished.length() == 0L) {
            finished.delete()
            return
        }
        // Below Android Q the recording simply stays in the private folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val resolver = context.contentResolver
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, finished.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/StreamON")
                    // IS_PENDING set to 1 hides the gallery entry from other apps until the copy
                    // is complete.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Video.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY,
                ), values) ?: error("MediaStore refused the file")
                try {
                    resolver.openOutputStream(uri)?.use { output ->
                        finished.inputStream().use { input ->
                            input.copyTo(output, bufferSize = 1024 * 1024)
                        }
                    } ?: error("Could not open the gallery file")
                    // The entry becomes visible first, and the private file is deleted only after
                    // that succeeds.
                    resolver.update(uri, ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }, null, null)
                    finished.delete()
                    StreamingDiagnostics.event("Recording", "Saved ${finished.name} to Movies/StreamON")
                } catch (error: Throwable) {
                    // Removes the partial gallery entry, then rethrows so onFailure logs it and
                    // the private file is kept.
                    resolver.delete(uri, null, null)
                    throw error
                }
            }.onFailure {
                // The private copy stays in the app folder when the public copy fails.
                StreamingDiagnostics.event("Recording", "Kept ${finished.name} in the app folder: ${it.message}")
            }
        }
    }

    private fun privateFolder(): File? {
        // Null when shared storage is not available.
        val base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: return null
        return File(base, "StreamON").apply {
            // This return leaves privateFolder itself, because apply's lambda is inlined.
            if (!isDirectory && !mkdirs()) return null
        }
    }

    /**
     * Any StatFs failure reads as 0 bytes free, so callers treat the volume as full.
     */
    private fun File.freeBytes(): Long =
        runCatching {
            StatFs(absolutePath).availableBytes
        }.getOrDefault(0L)

    private fun makeRoom(folder: File) {
        if (folder.freeBytes() >= KEEP_FREE_BYTES) return

        // Each candidate pairs a time in milliseconds with its delete action; MediaStore's
        // DATE_ADDED is in seconds, hence the multiplication by 1000.
        val candidates = mutableListOf<Pair<Long, () -> Unit>>()

        // Recordings left in the private app folder.
        folder.listFiles { file ->
            file.isFile &&
                file.name.startsWith("StreamON_") &&
                file.name.endsWith(".mp4")
        }?.forEach { file ->
            candidates += file.lastModified() to { file.delete(); Unit }
        }

        // Public copies in Movies/StreamON.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val resolver = context.contentResolver
                val collection = MediaStore.Video.Media.getContentUri(
                    MediaStore.VOLUME_EXTERNAL_PRIMARY,
                )
                // The backslash escapes the underscore so LIKE matches a literal "StreamON_"
                // prefix instead of any single character.
                resolver.query(
                    collection,
                    arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATE_ADDED),
                    "${MediaStore.Video.Media.RELATIVE_PATH} LIKE ? AND " +
                        "${MediaStore.Video.Media.DISPLAY_NAME} LIKE ? ESCAPE '\\'",
                    arrayOf("${Environment.DIRECTORY_MOVIES}/StreamON%", "StreamON\\_%"),
                    null,
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        val uri = ContentUris.withAppendedId(collection, cursor.getLong(0))
                        candidates += cursor.getLong(1) * 1000L to {
                            runCatching { resolver.delete(uri, null, null) }
                            Unit
                        }
                    }
                }
            }
        }

        // Oldest first, until enough space is free again.
        candidates.sortedBy { it.first }.forEach { (_, delete) ->
            if (folder.freeBytes() >= KEEP_FREE_BYTES) return
            // Free space is rechecked before every deletion and the return ends makeRoom once 3 GB
            // is reached; when the candidates run out first, start decides with whatever space is
            // left.
            delete()
            StreamingDiagnostics.event("Recording", "Deleted the oldest recording to make room")
        }
    }

    /**
     * Thresholds in bytes: 1 GB to start, 400 MB before an active recording is stopped, and 3 GB
     * as the clean-up target.
     */
    companion object {
        private const val MB = 1024L * 1024L
        const val START_MIN_BYTES = 1024L * MB
        const val STOP_MIN_BYTES = 400L * MB
        const val KEEP_FREE_BYTES = 3L * 1024L * MB
    }
}
