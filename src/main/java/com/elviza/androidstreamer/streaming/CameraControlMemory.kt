/*
 * Stores, per camera key, a JSON object holding each control's min, max, default, step, unit and
 * optional choice values in a private preferences file, and reads every stored entry back as one
 * JSON object keyed by camera. record builds the JSON through rangesJson, and all parses what
 * record wrote.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import org.json.JSONArray
import org.json.JSONObject

/** Remembers each camera's supported control ranges. */
class CameraControlMemory(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun record(cameraKey: String, controls: List<CameraControlSpec>) {
        if (controls.isEmpty()) return
        val value = rangesJson(controls).toString()
        // The serialized string is compared first, so an unchanged set of ranges causes no
        // preferences write.
        if (preferences.getString(cameraKey, null) != value) {
            preferences.edit { putString(cameraKey, value) }
        }
    }

    /** The latest remembered control ranges for every camera, keyed by camera. */
    fun all(): JSONObject = JSONObject().apply {
        // Entries that are not strings or do not parse as JSON are skipped, so one bad entry does
        // not fail the whole result.
        preferences.all.forEach { (key, value) ->
            val ranges = (value as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?: return@forEach
            put(key, ranges)
        }
    }

    companion object {
        private const val PREFERENCES = "streamon_camera_controls"

        fun rangesJson(controls: List<CameraControlSpec>): JSONObject = JSONObject().apply {
            // A spec with any NaN or infinite number is dropped, because JSONObject.put throws on
            // such values.
            controls.forEach { spec ->
                if (listOf(spec.minimum, spec.maximum, spec.defaultValue, spec.step)
                        .any { !it.isFinite() }) return@forEach
                val ranges = JSONObject()
                    .put("min", spec.minimum)
                    .put("max", spec.maximum)
                    .put("default", spec.defaultValue)
                    .put("step", spec.step)
                    .put("unit", spec.unit)
                if (spec.choices.isNotEmpty()) {
                    ranges.put("choices", JSONArray(spec.choices.map { it.value }))
                }
                // Keyed by the control's enum name, so a later spec for the same control replaces
                // an earlier one.
                put(spec.control.name, ranges)
            }
        }
    }
}
