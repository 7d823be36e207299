/*
 * Keeps a rolling log of timestamped events and the latest status line for each component, saves
 * both to private SharedPreferences, and builds a size-capped text report from them plus device,
 * audio, USB and process-exit details. Every public entry point is synchronized on the object, so
 * the shared deques, map and throttle timestamps change under one lock. Until initialize has set
 * appContext, entries are kept in memory only. Messages pass through sanitize before they are
 * stored.
 */
package com.elviza.androidstreamer.diagnostics

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import com.elviza.androidstreamer.streaming.connectedUvcDevices
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object StreamingDiagnostics {
    private const val PREFS = "streaming_diagnostics"
    private const val MAX_EVENTS = 80

    private val events = ArrayDeque<String>()
    /**
     * Linked map keeps each component at its first-insertion position; later updates replace the
     * value without reordering.
     */
    private val metrics = linkedMapOf<String, String>()
    private val healthHistory = ArrayDeque<String>()
    /**
     * Metrics text saved by an earlier process, read once at startup and shown separately in the
     * report.
     */
    private var previousMetrics = ""
    private var appContext: Context? = null
    private var lastPersistAt = 0L
    private var lastHistoryAt = 0L

    @Synchronized
    fun initialize(context: Context) {
        // Only the first call takes effect; later calls neither swap the context nor reload saved
        // data.
        if (appContext != null) return
        appContext = context.applicationContext
        // Read before any metric call can overwrite the same preference key with this session's
        // values.
        previousMetrics = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("metrics", "") ?: ""
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("events", "")
            .orEmpty()
            .lines()
            .filter(String::isNotBlank)
            .takeLast(60)
            .forEach(events::addLast)
        event("App", "StreamON 1.15.0 started")
    }

    @Synchronized
    fun event(component: String, message: String) {
        val timestamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date())
        events.addLast("$timestamp [$component] ${sanitize(message).take(400)}")
        while (events.size > MAX_EVENTS) events.removeFirst()
        // The whole deque is rewritten on every event; apply commits asynchronously.
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("events", events.joinToString("\n"))
            ?.apply()
    }

    @Synchronized
    fun metric(component: String, message: String) {
        metrics[component] = sanitize(message).take(400)
        val now = SystemClock.elapsedRealtime()
        // A history snapshot of all components' latest values is taken only when Output reports
        // and 10 s have passed; twelve are kept.
        if (component == "Output" && now - lastHistoryAt >= 10_000L) {
            val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            healthHistory.addLast("$stamp ${metrics.entries.joinToString(" | ") { "${it.key}: ${it.value}" }}")
            while (healthHistory.size > 12) healthHistory.removeFirst()
            lastHistoryAt = now
        }
        // Persistence is throttled to once per 2 s, e.g. saved at 5000 ms, a call at 6500 updates
        // memory only, one at 7000 saves.
        if (now - lastPersistAt < 2_000L) return
        lastPersistAt = now
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("metrics", metrics.entries.joinToString("\n") { "${it.key}: ${it.value}" })
            ?.apply()
    }

    @Synchronized
    fun report(context: Context): String {
        val text = buildString {
            appendLine("StreamON 1.15.0 (51)")
            appendLine("${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}")
            appendLine("Hardware: ${Build.HARDWARE}; ABI: ${Build.SUPPORTED_ABIS.joinToString()}")
            val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // currentThermalStatus needs API 29.
            val thermal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) power?.currentThermalStatus else "unavailable"
            appendLine("Power saving: ${power?.isPowerSaveMode}; thermal status: $thermal")
            // Any failure while listing inputs is swallowed, so the rest of the report is still
            // built; lines already appended stay.
            runCatching {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                audioManager?.getDevices(AudioManager.GET_DEVICES_INPUTS)?.forEach { input ->
                    appendLine("Audio input: ${input.productName}; type=${input.type}; rates=${input.sampleRates.joinToString()}; channels=${input.channelCounts.joinToString()}")
                }
            }
            connectedUvcDevices(context).forEach { device ->
                appendLine("USB: ${device.vendorId}:${device.productId} ${runCatching { device.productName }.getOrNull().orEmpty()}")
            }
            appendLine()
            metrics.forEach { (component, value) -> appendLine("$component: $value") }
            if (previousMetrics.isNotBlank()) {
                appendLine("Last saved measurements (previous app session):")
                appendLine(previousMetrics)
            }
            appendLine()
            appendLine("Previous Android process exits (may include older app versions):")
            appendLine(ProcessExitDiagnostics.report(context))
            appendLine()
            if (healthHistory.isNotEmpty()) {
                appendLine("Recent capture/encoder/upload history:")
                healthHistory.forEach { appendLine(it) }
                appendLine()
            }
            events.forEach { appendLine(it) }
        }
        return boundedReport(text)
    }

    /** Keeps the head and tail of an oversized report so it stays within a size limit. */
    internal fun boundedReport(report: String): String {
        val bytes = report.toByteArray(Charsets.UTF_8)
        // A 50,000-byte report becomes its first 15,000 bytes, the 33-character marker and its
        // last 30,000 bytes, 45,033 in total.
        if (bytes.size <= 46_000) return report
        return String(bytes, 0, 15_000, Charsets.UTF_8) +
            "\n[Middle of long report omitted]\n" +
            String(bytes, bytes.size - 30_000, 30_000, Charsets.UTF_8)
    }

    /** Masks stream addresses and credentials before they are stored. */
    internal fun sanitize(message: String): String = message
        .replace(Regex("(?i)(?:rtmps?|rtsps?|https?)://[^\\s]+"), "[address hidden]")
        .replace(Regex("(?i)(?:pin|password|streamkey|stream_key)\\s*[:=]\\s*[^\\s,]+"), "[credential hidden]")
}
