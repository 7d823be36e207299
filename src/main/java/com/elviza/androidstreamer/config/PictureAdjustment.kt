package com.elviza.androidstreamer.config

import org.json.JSONObject

/**
 * Picture adjustments, with `0` meaning "leave unchanged". Contrast ranges over
 * `-50..50`, saturation over `-100..100` and sharpening over `0..100`.
 */
data class PictureAdjustment(
    val contrast: Int = 0,
    val saturation: Int = 0,
    val sharpen: Int = 0
) {
    val isNeutral: Boolean get() = contrast == 0 && saturation == 0 && sharpen == 0

    /** Contrast multiplier: 0 -> 1.0, 50 -> 1.5, -50 -> 0.5. */
    val contrastFactor: Float get() = 1f + contrast / 100f

    /** Saturation multiplier: -100 -> 0.0 (greyscale), 0 -> 1.0, 100 -> 2.0. */
    val saturationFactor: Float get() = 1f + saturation / 100f

    /** Sharpening amount in `0..1.5`. */
    val sharpenAmount: Float get() = (sharpen / 100f) * 1.5f

    /** Returns a copy with all values clamped into their ranges. */
    fun clamped(): PictureAdjustment = PictureAdjustment(
        contrast = contrast.coerceIn(CONTRAST_RANGE),
        saturation = saturation.coerceIn(SATURATION_RANGE),
        sharpen = sharpen.coerceIn(SHARPEN_RANGE)
    )

    companion object {
        val CONTRAST_RANGE = -50..50
        val SATURATION_RANGE = -100..100
        val SHARPEN_RANGE = 0..100
    }
}

/**
 * Writes the values as they are, without clamping.
 */
fun writePictureAdjustment(adjustment: PictureAdjustment): JSONObject = JSONObject()
    .put("contrast", adjustment.contrast)
    .put("saturation", adjustment.saturation)
    .put("sharpen", adjustment.sharpen)

private fun JSONObject.readPictureAdjustmentValue(key: String, fallback: Int): Int {
    // A missing or non-numeric key yields NaN, which selects the fallback.
    val value = optDouble(key, Double.NaN)
    // Math.rint rounds halves to even: 2.5 gives 2 and 3.5 gives 4. Very large values saturate at
    // the Int bounds and are then clamped.
    return if (value.isFinite()) Math.rint(value).toInt() else fallback
}

/**
 * Stored values outside the ranges are clamped on read, e.g. contrast 80 reads as 50.
 */
fun readPictureAdjustment(json: JSONObject?, fallback: PictureAdjustment = PictureAdjustment()): PictureAdjustment {
    // A null object returns the fallback as given, without clamping.
    if (json == null) return fallback
    // Missing or non-numeric values keep the fallback's value.
    return PictureAdjustment(
        contrast = json.readPictureAdjustmentValue("contrast", fallback.contrast),
        saturation = json.readPictureAdjustmentValue("saturation", fallback.saturation),
        sharpen = json.readPictureAdjustmentValue("sharpen", fallback.sharpen)
    ).clamped()
}
