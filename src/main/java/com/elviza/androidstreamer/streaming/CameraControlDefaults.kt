/*
 * Derives control values from limit arrays laid out as [low, high, value], returning null for
 * malformed arrays.
 */
package com.elviza.androidstreamer.streaming

object CameraControlDefaults {
    private const val EXPOSURE_UNITS_PER_SECOND = 10_000
    private const val AUTO_POWERLINE_FREQUENCY = 3

    /**
     * Non-null only with at least three entries and low <= value <= high.
     */
    fun value(limits: IntArray?): Int? = limits?.takeIf {
        it.size >= 3 && it[0] <= it[1] && it[2] in it[0]..it[1]
    }?.get(2)

    fun manualPowerlineFrequency(limits: IntArray?): Int? {
        val value = value(limits) ?: return null
        return when (value) {
            0, 1, 2 -> value
            // Auto falls back to 0 when the range allows it
            AUTO_POWERLINE_FREQUENCY -> 0.takeIf { limits != null && limits[0] <= 0 && limits[1] >= 0 }
            else -> null
        }
    }

    /**
     * Caps exposure at one frame period, so 30 fps gives 10,000 / 30 = 333, clamped into
     * minimum..maximum.
     */
    fun maximumExposure(minimum: Int, maximum: Int, fps: Int) =
        maxOf(minimum, minOf(maximum, EXPOSURE_UNITS_PER_SECOND / fps.coerceAtLeast(1)))

    /**
     * For example, a value of 500 at 30 fps becomes 333, then it is clamped into the limits.
     */
    fun exposure(limits: IntArray?, fps: Int) = value(limits)?.let {
        it.coerceAtMost(EXPOSURE_UNITS_PER_SECOND / fps.coerceAtLeast(1))
            .coerceIn(limits!![0], limits[1])
    }
}
