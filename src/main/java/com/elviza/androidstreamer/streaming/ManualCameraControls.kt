package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.CameraImageControl

/**
 * Implementations report the outcome of setValue through the callback rather than a return value.
 */
interface ManualCameraControls {
    val cameraKey: String
    val controls: List<CameraControlSpec>
    /** Applies one value and reports the result through [reply]. */
    fun setValue(control: CameraImageControl, value: Double, reply: (Result<CameraControlUpdate>) -> Unit)
}
