package com.elviza.androidstreamer.config

/** Maximum number of cameras in total (including the main one). */
const val MAX_CAMERAS = 4

/** Maximum length of a camera name. */
const val MAX_CAMERA_NAME = 40

/** The selectable magnification levels (0.25 steps from 1 to 3). */
val CAMERA_ZOOM_LEVELS = listOf(1f, 1.25f, 1.5f, 1.75f, 2f, 2.25f, 2.5f, 2.75f, 3f)

/** Human label for a zoom level, e.g. "1×", "1.5×". */
fun cameraZoomLabel(zoom: Float): String {
    // toInt truncates, e.g. 2.75 gives 2, so only whole levels like 2.0 take the integer branch.
    val rounded = zoom.toInt()
    // For fractional levels, toString gives e.g. "1.5", and the trims drop any trailing zeros and
    // dot.
    val text = if (zoom == rounded.toFloat()) "$rounded" else zoom.toString().trimEnd('0').trimEnd('.')
    return "$text×"
}

/** True when extra cameras are configured and the main source isn't a darts dual camera. */
val AppConfiguration.usesMultiCamera: Boolean
    get() = extraCameras.isNotEmpty() && !cameraSource.isDartsDualCamera()

/** Human names for every camera: the main one first, then the extras in slot order. */
fun AppConfiguration.cameraNames(): List<String> {
    val main = mainCameraName.ifBlank { "Camera 1" }
    // Blank names fall back to the 1-based slot number, e.g. slot 2 becomes "Camera 3".
    val extras = extraCameras.sortedBy { it.slot }.map { it.name.ifBlank { "Camera ${it.slot + 1}" } }
    return listOf(main) + extras
}
