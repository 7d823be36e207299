/*
 * Pairs the camera image settings with a value for each image control, keyed by control.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.CameraImageControl
import com.elviza.androidstreamer.config.CameraImageSettings

data class CameraControlUpdate(
    val settings: CameraImageSettings,
    val values: Map<CameraImageControl, Double>
)
