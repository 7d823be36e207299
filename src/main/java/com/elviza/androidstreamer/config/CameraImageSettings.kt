package com.elviza.androidstreamer.config

/**
 * User-set hardware camera adjustments. Controls that are not set are absent
 * from [values].
 */
data class CameraImageSettings(val values: Map<CameraImageControl, Double> = emptyMap()) {

    /** The value for [control], or null when that control is not set or not finite. */
    operator fun get(control: CameraImageControl): Double? = values[control]?.takeIf { it.isFinite() }

    /** Copy with [control] set to a finite [value]. */
    fun withValue(control: CameraImageControl, value: Double): CameraImageSettings {
        // Throws IllegalArgumentException for NaN or infinite values, so this method never stores
        // them.
        require(value.isFinite())
        // Replaces any earlier value for the same control.
        return copy(values = values + (control to value))
    }

    /** Copy with [controls] removed. */
    fun without(vararg controls: CameraImageControl): CameraImageSettings =
        copy(values = values - controls.toSet())
}
