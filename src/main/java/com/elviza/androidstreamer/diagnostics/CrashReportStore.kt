/*
 * Persists at most one crash report in private shared preferences so a later process can read it.
 * save overwrites the single entry, load returns it unless it is absent or blank, and clear
 * removes it.
 */
package com.elviza.androidstreamer.diagnostics

import android.annotation.SuppressLint
import android.content.Context
import androidx.core.content.edit

/** Small persistent handoff of uncaught crashes to the next process. */
internal class CrashReportStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * A blank stored value comes back as null, the same as no report.
     */
    fun load(): String? = preferences.getString(KEY_REPORT, null)?.takeIf(String::isNotBlank)

    @SuppressLint("ApplySharedPref")
    fun save(threadName: String, error: Throwable) {
        val stackTrace = error.stackTraceToString().take(MAX_REPORT_LENGTH)
        // commit = true writes to disk before returning, so the report is stored even if the
        // process ends right after. The header is added after the 16,000-character cut, so the
        // stored text can be slightly longer.
        preferences.edit(commit = true) {
            putString(KEY_REPORT, "Thread: $threadName\nTime: ${System.currentTimeMillis()}\n$stackTrace")
        }
    }

    @SuppressLint("ApplySharedPref")
    fun clear() {
        preferences.edit(commit = true) {
            remove(KEY_REPORT)
        }
    }

    private companion object {
        const val PREFERENCES = "androidstreamer_diagnostics_v3"
        const val KEY_REPORT = "last_uncaught_exception"
        const val MAX_REPORT_LENGTH = 16_000
    }
}
