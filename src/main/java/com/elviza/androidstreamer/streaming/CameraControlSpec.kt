/*
 * Describes one adjustable camera image control and converts between its value and a 0..1000
 * slider position, either linearly or on a log scale. Conversions in both directions pass through
 * clamp, so results stay on the step grid or inside the choice list.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.CameraImageControl
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

data class CameraControlSpec(
    val control: CameraImageControl,
    val minimum: Double,
    val maximum: Double,
    val defaultValue: Double,
    val currentValue: Double,
    val step: Double = 1.0,
    val unit: String = "",
    val choices: List<CameraControlChoice> = emptyList(),
    val logarithmic: Boolean = false
) {
    /**
     * NaN and infinite input fail the first check. Controls with choices accept only an exact
     * listed value. Ranged controls are snapped to the nearest step counted from minimum: with
     * minimum 0 and step 5, an input of 12 gives round(2.4) * 5 = 10.
     */
    fun clamp(value: Double): Double {
        require(abs(value) <= Double.MAX_VALUE)
        if (choices.isNotEmpty()) {
            require(choices.any { it.value == value }) { "Unsupported ${control.label} setting" }
            return value
        }
        val raw = value.coerceIn(minimum, maximum)
        val snapped = minimum + kotlin.math.round((raw - minimum) / step) * step
        return snapped.coerceIn(minimum, maximum)
    }

    fun fromProgress(progress: Int): Double {
        val fraction = progress.coerceIn(0, 1000) / 1000.0
        // The log scale applies only when minimum is positive, because ln of zero or a negative
        // number is not finite.
        val value = if (logarithmic && minimum > 0) exp(ln(minimum) + fraction * (ln(maximum) - ln(minimum)))
        else minimum + fraction * (maximum - minimum)
        return clamp(value)
    }

    fun progress(value: Double): Int {
        // A zero-width range returns 0 here, before the division below could run.
        if (maximum <= minimum) return 0
        val clamped = clamp(value)
        val fraction = if (logarithmic && minimum > 0) (ln(clamped) - ln(minimum)) / (ln(maximum) - ln(minimum))
        else (clamped - minimum) / (maximum - minimum)
        // The result is truncated rather than rounded.
        return (fraction * 1000.0).toInt().coerceIn(0, 1000)
    }
}
