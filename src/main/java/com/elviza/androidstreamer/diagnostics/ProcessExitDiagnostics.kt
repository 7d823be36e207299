/*
 * Saves the app's latest progress checkpoint so that, after a restart, it can explain how the
 * previous process ended. initialize reads the checkpoint left by the prior process. It then
 * queries Android's exit history on a background thread, formats up to three earlier main-process
 * exits, and stores the text under "exits". report returns that stored text. checkpoint writes the
 * stage line, pid and time to the same preferences, and on Android 11+ also into the system's
 * process state summary, which later exit records carry back. checkpoint does nothing until
 * initialize has set the context.
 */
package com.elviza.androidstreamer.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import androidx.core.content.edit
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ProcessExitDiagnostics {
    private const val PREFERENCES = "streamon_process_diagnostics"

    /**
     * Null until initialize runs, so checkpoint calls made before that are silently dropped.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Uptime of the last system summary write, used to throttle those writes; it is only touched
     * inside the synchronized checkpoint.
     */
    private var lastSystemCheckpointAt = 0L

    fun initialize(context: Context) {
        appContext = context.applicationContext
        // These values are read before the thread starts, so they still describe the previous
        // process even if checkpoint overwrites the preferences meanwhile.
        val previous = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val lastCheckpoint = previous.getString("stage", "No saved audio checkpoint").orEmpty()
        val lastPid = previous.getInt("pid", -1)
        val checkpointTime = previous.getLong("stage_at", 0L)
        // The current process has not exited yet, so only exits stamped before this moment count
        // as previous ones.
        val launchedAt = System.currentTimeMillis()

        Thread({
            val report = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                "System exit reasons require Android 11+. Previous checkpoint: $lastCheckpoint"
            } else {
                runCatching {
                    val activityManager = context.getSystemService(ActivityManager::class.java)!!
                    // Passing 0 as the pid requests records for any pid, capped at 12.
                    val history = activityManager.getHistoricalProcessExitReasons(
                        context.packageName,
                        0,
                        12
                    )
                    val output = StringBuilder()
                    // Matching the process name to the package name excludes the package's other
                    // processes; only the newest three remaining exits are reported.
                    val previousExits = history
                        .filter { it.processName == context.packageName && it.timestamp < launchedAt }
                        .take(3)
                    if (previousExits.isEmpty()) {
                        output.appendLine("Android returned no previous main-process exits.")
                    }
                    previousExits.forEach { exit ->
                        output.appendLine(
                            "${date(exit.timestamp)}: ${reason(exit.reason)} (${exit.reason}); " +
                                "status=${exit.status}; pid=${exit.pid}"
                        )
                        output.appendLine("Description: ${exit.description.orEmpty().take(500)}")
                        val systemCheckpoint = exit.processStateSummary
                        // The saved checkpoint is trusted only for the same pid and an exit at or
                        // after the checkpoint time. For example, saved pid 4321 and exit pid 4321
                        // use the saved line, while exit pid 5000 falls back to the system
                        // summary.
                        val checkpoint = if (exit.pid == lastPid && exit.timestamp >= checkpointTime) {
                            lastCheckpoint
                        } else {
                            readableCheckpoint(systemCheckpoint)
                        }
                        output.appendLine("Last checkpoint: $checkpoint")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                        ) {
                            val trace = runCatching {
                                exit.traceInputStream?.use { input ->
                                    val bytes = ByteArrayOutputStream()
                                    val buffer = ByteArray(8192)
                                    // Collection stops once the byte count exceeds MAX_BYTES, so
                                    // at most MAX_BYTES + 1 bytes reach the parser.
                                    while (bytes.size() <= NativeCrashSummary.MAX_BYTES) {
                                        // Each read is clipped to the remaining allowance, so the
                                        // total can never exceed MAX_BYTES + 1.
                                        val read = input.read(buffer, 0, minOf(buffer.size, NativeCrashSummary.MAX_BYTES + 1 - bytes.size()))
                                        if (read <= 0) break
                                        bytes.write(buffer, 0, read)
                                    }
                                    NativeCrashSummary.parse(bytes.toByteArray())
                                } ?: "Android did not retain a native trace."
                            }.getOrElse { "Native trace could not be read: ${it::class.java.simpleName}" }
                            output.appendLine(trace)
                        }
                        output.appendLine()
                    }
                    output.toString()
                }.getOrElse {
                    "Could not read Android exit history: ${it::class.java.simpleName}; " +
                        "previous checkpoint: $lastCheckpoint"
                }
            }
            // Every branch, including the failure paths, ends in one sanitized report capped at
            // 12,000 characters.
            previous.edit { putString("exits", StreamingDiagnostics.sanitize(report).take(12_000)) }
        }, "StreamON-exit-diagnostics").apply {
            // Runs as a daemon so that this one-off query cannot keep the process alive.
            isDaemon = true
            start()
        }
    }

    /**
     * Serializes preference writes and the throttle field shared by concurrent callers.
     */
    @Synchronized
    fun checkpoint(stage: String) {
        val context = appContext ?: return
        val line = "StreamON 1.15.0 ${date(System.currentTimeMillis())} " +
            StreamingDiagnostics.sanitize(stage).take(180)
        runCatching {
            // commit = true writes synchronously, so the checkpoint is on disk even if the process
            // is killed right after.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit(commit = true) {
                putString("stage", line)
                putInt("pid", Process.myPid())
                putLong("stage_at", System.currentTimeMillis())
            }
            val now = SystemClock.elapsedRealtime()
            // Limits system summary writes to one per second of elapsed realtime; the preferences
            // are still written on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                now - lastSystemCheckpointAt >= 1_000
            ) {
                lastSystemCheckpointAt = now
                // The system keeps only a small summary, so store a short ASCII prefix.
                context.getSystemService(ActivityManager::class.java)
                    ?.setProcessStateSummary(line.take(120).toByteArray(Charsets.US_ASCII))
            }
        }
    }

    /**
     * Returns the placeholder until the background thread in initialize has stored "exits".
     */
    fun report(context: Context): String =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString("exits", "Collecting previous-process diagnostics…")
            .orEmpty()

    /**
     * Builds a new formatter per call because SimpleDateFormat is not thread-safe; the output has
     * no year.
     */
    private fun date(time: Long) =
        SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date(time))

    /**
     * Accepts only text starting with "StreamON " or matching the regex, and only if every
     * character is printable ASCII (32..126). A null summary becomes empty and gets the fallback
     * message.
     */
    internal fun readableCheckpoint(bytes: ByteArray?): String {
        val text = bytes?.toString(Charsets.UTF_8).orEmpty()
        return if (
            (text.startsWith("StreamON ") || Regex("^1\\.9\\.2 \\d\\d-\\d\\d ").containsMatchIn(text)) &&
            text.all { it.code in 32..126 }
        ) {
            // Never display binary descriptions from the system summary field.
            text.take(240)
        } else "No StreamON text checkpoint (system/WebView state omitted)"
    }

    /**
     * Turns an exit reason code into a label; codes not listed fall through to the same text as
     * REASON_OTHER.
     */
    private fun reason(value: Int) = when (value) {
        ApplicationExitInfo.REASON_ANR -> "App not responding (ANR)"
        ApplicationExitInfo.REASON_CRASH -> "Java/Kotlin crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "Native crash"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "Dependency died"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "Excessive resource usage"
        ApplicationExitInfo.REASON_EXIT_SELF -> "App exited itself"
        ApplicationExitInfo.REASON_FREEZER -> "Frozen-process termination"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "Initialization failure"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "Low memory"
        ApplicationExitInfo.REASON_OTHER -> "Other/unknown exit"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "Package state changed"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "App updated"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "Permission changed"
        ApplicationExitInfo.REASON_SIGNALED -> "Killed by signal"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "User/system requested stop"
        ApplicationExitInfo.REASON_USER_STOPPED -> "User stopped"
        else -> "Other/unknown exit"
    }
}
