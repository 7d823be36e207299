/*
 * Keeps "camera@height" strings in three private preference sets: cameras seen, heights advertised
 * at 60 fps, and heights marked below 60. recordAdvertised fills the first two, markBelow60 fills
 * the third, and the read methods check all three.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Remembers per camera which heights were advertised at 60 fps and which were later marked as
 * delivering less.
 */
class SmoothFpsMemory(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun delivers60(cameraKey: String, height: Int): Boolean {
        val entry = entry(cameraKey, height)
        return entry in strings(KEY_OFFERED) && entry !in strings(KEY_BELOW_60)
    }

    fun recordAdvertised(cameraKey: String, offeredHeights: Set<Int>) {
        val prefix = "$cameraKey@"
        // Drops this camera's old entries before adding the new heights, so heights no longer
        // advertised stop counting, while below-60 marks stay.
        val offered = strings(KEY_OFFERED).filterNot { it.startsWith(prefix) }.toSet() +
            offeredHeights.map { height -> entry(cameraKey, height) }
        preferences.edit {
            putStringSet(KEY_KNOWN, strings(KEY_KNOWN) + cameraKey)
            putStringSet(KEY_OFFERED, offered)
        }
    }

    fun markBelow60(cameraKey: String, height: Int) {
        preferences.edit {
            putStringSet(KEY_BELOW_60, strings(KEY_BELOW_60) + entry(cameraKey, height))
        }
    }

    /** The best claimed smooth height, or null when this camera has never been seen before. */
    fun maxSmoothHeight(cameraKey: String): Int? {
        if (cameraKey !in strings(KEY_KNOWN)) return null
        // A known camera with no qualifying height gets 0, not null; offered 720 and 1080 with
        // 1080 marked below gives 720 if both are SMOOTH_SIZES keys.
        return VideoEncodingPolicy.SMOOTH_SIZES.keys.filter { delivers60(cameraKey, it) }.maxOrNull() ?: 0
    }

    fun forget() {
        // Clears only below-60 marks; known cameras and offered heights remain.
        preferences.edit { remove(KEY_BELOW_60) }
    }

    private fun strings(key: String): Set<String> = preferences.getStringSet(key, emptySet()).orEmpty()
    private fun entry(cameraKey: String, height: Int): String = "$cameraKey@$height"

    private companion object {
        const val PREFERENCES = "streamon_capture_memory"
        const val KEY_KNOWN = "known"
        const val KEY_OFFERED = "offered60"
        const val KEY_BELOW_60 = "below60"
    }
}
