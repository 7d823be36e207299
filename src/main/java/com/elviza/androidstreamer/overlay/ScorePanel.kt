/*
 * Parses a JSON panel description into an immutable ScorePanel and rejects anything outside fixed
 * patterns and ranges. A missing or mistyped key throws JSONException, and a failed check throws
 * IllegalArgumentException, so no partial panel is ever returned. Each item is a rect or a text,
 * and both become a PanelItem with the fields they do not use set to zero or null.
 */
package com.elviza.androidstreamer.overlay

import android.graphics.Color
import org.json.JSONObject

/**
 * width and height define the panel's coordinate space; item positions and sizes are checked
 * against them.
 */
data class ScorePanel(
    val kind: String,
    val background: String,
    val width: Int,
    val height: Int,
    val widthPercent: Int,
    val items: List<PanelItem>,
) {
    companion object {
        /**
         * Allows only a .png name of 1–48 lowercase letters, digits or underscores under one of
         * three folders, for example "snookeron/frame_1.png". No further slashes or dots are
         * possible.
         */
        private val backgroundPattern = Regex(
            "^(snookeron|billiardon|dartsgameon)/[a-z0-9_]{1,48}\\.png$",
        )
        /**
         * Accepts only #RRGGBB or #AARRGGBB, which excludes the named colours that
         * Color.parseColor would also take.
         */
        private val colorPattern = Regex("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$")

        fun parse(json: JSONObject): ScorePanel {
            val kind = json.getString("kind")
            require(kind in setOf("stats", "practice", "darts"))
            val background = json.getString("background")
            require(background.matches(backgroundPattern))
            val width = json.getInt("width")
            require(width in 100..4_000)
            val height = json.getInt("height")
            require(height in 20..1_000)
            val widthPercent = json.getInt("widthPercent")
            require(widthPercent in 10..100)
            val rawItems = json.getJSONArray("items")
            // Allows at most 64 items; an empty array is valid and yields a panel with no items.
            require(rawItems.length() <= 64)
            val items = (0 until rawItems.length()).map { index ->
                val item = rawItems.getJSONObject(index)
                val color = item.getString("color")
                require(color.matches(colorPattern))
                val argb = Color.parseColor(color)
                when (item.getString("type")) {
                    "rect" -> {
                        val x = item.parseCoordinate("x", width)
                        val y = item.parseCoordinate("y", height)
                        // A NaN size fails the range check, because every comparison with NaN is
                        // false.
                        val rectWidth = item.getDouble("w").toFloat()
                        require(rectWidth in 0f..width.toFloat())
                        val rectHeight = item.getDouble("h").toFloat()
                        require(rectHeight in 0f..height.toFloat())
                        // A rect has null text, zero font size, max width and spacing, and
                        // alignment 0.
                        PanelItem(null, x, y, rectWidth, rectHeight, 0f, 0f, 0, argb, 0f)
                    }
                    "text" -> {
                        val text = item.getString("text")
                        // Limited to 160 characters, none below the space character, so newlines
                        // and tabs are rejected.
                        require(text.length <= 160 && text.all { it >= ' ' })
                        val x = item.parseCoordinate("x", width)
                        val y = item.parseCoordinate("y", height)
                        val fontSize = item.getDouble("size").toFloat()
                        require(fontSize in 4f..200f)
                        // Defaults to 0 when "max" is absent.
                        val maxWidth = item.optDouble("max", 0.0).toFloat()
                        require(maxWidth in 0f..width.toFloat())
                        // Any value other than "center" or "right", including an unknown string,
                        // becomes LEFT.
                        val alignment = when (item.optString("align", "left")) {
                            "center" -> PanelItem.CENTER
                            "right" -> PanelItem.RIGHT
                            else -> PanelItem.LEFT
                        }
                        val spacing = item.optDouble("spacing", 0.0).toFloat()
                        require(spacing in 0f..20f)
                        PanelItem(text, x, y, 0f, 0f, fontSize, maxWidth, alignment, argb, spacing)
                    }
                    else -> throw IllegalArgumentException("Unknown panel item")
                }
            }
            return ScorePanel(kind, background, width, height, widthPercent, items)
        }

        // Accepts finite values from -limit up to twice the limit.
        private fun JSONObject.parseCoordinate(key: String, limit: Int): Float {
            val value = getDouble(key).toFloat()
            // With a limit of 400, values from -400 to 800 pass. A double too large for Float
            // becomes infinity after toFloat, and isFinite rejects it.
            require(value.isFinite() && value in -limit.toFloat()..limit.toFloat() * 2f)
            return value
        }
    }
}
