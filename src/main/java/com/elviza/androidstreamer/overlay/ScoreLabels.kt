/*
 * Holds optional overrides for scoreboard label text parsed from JSON, with accessors that fall
 * back to built-in defaults and fill the {n} placeholder. parse checks each key separately through
 * label, so a missing or rejected key just leaves that field null.
 */
package com.elviza.androidstreamer.overlay

import org.json.JSONObject

data class ScoreLabels(
    val snooker900: String? = null,
    val shootout: String? = null,
    /** Template with {n}. */
    val breakText: String? = null,
    /** Template with {n}. */
    val raceTo: String? = null,
    /** Template with {n}. */
    val table: String? = null,
) {
    fun snooker900(): String = this.snooker900 ?: "SNOOKER 900"
    fun shootout(): String = this.shootout ?: "SHOOT-OUT"
    /**
     * With no override, breakOf(57) gives "Break: 57"; every {n} in a template is replaced.
     */
    fun breakOf(n: Int): String = (this.breakText ?: "Break: {n}").replace("{n}", n.toString())
    fun raceTo(n: Int): String = (this.raceTo ?: "RACE TO {n}").replace("{n}", n.toString())
    fun table(n: String): String = (this.table ?: "T.{n}").replace("{n}", n)

    companion object {
        private const val MAX_LABEL = 40

        // Per-label validity: trimmed, non-empty, at most 40 chars, no control characters. One invalid label never blanks the others.
        fun parse(json: JSONObject?): ScoreLabels {
            if (json == null) return ScoreLabels()
            return ScoreLabels(
                label(json, "snooker900"),
                label(json, "shootout"),
                label(json, "break"),
                label(json, "raceTo"),
                label(json, "table"),
            )
        }

        private fun label(obj: JSONObject, key: String): String? {
            // A missing key or a non-string value, such as a number, yields null rather than being
            // converted.
            val raw = obj.opt(key) as? String ?: return null
            val trimmed = raw.trim()
            if (trimmed.isEmpty() || trimmed.length > MAX_LABEL) return null
            // Interior tabs and newlines survive trim, so this rejects them.
            if (trimmed.any { it.code < 0x20 }) return null
            return trimmed
        }
    }
}
