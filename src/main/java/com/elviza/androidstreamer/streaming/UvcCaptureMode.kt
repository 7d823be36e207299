/*
 * Describes one negotiated UVC format. Type 17 is H.264, 7 is MJPEG, and any other value is
 * labelled YUY2, e.g. "1280×720 @ 30 fps H.264".
 */
package com.elviza.androidstreamer.streaming

internal data class UvcCaptureMode(
    val type: Int,
    val width: Int,
    val height: Int,
    val fps: Int,
) {
    val isH264: Boolean get() = type == 17
    val pixels: Long get() = width.toLong() * height.toLong()
    val label: String
        get() {
            val name = when {
                isH264 -> "H.264"
                type == 7 -> "MJPEG"
                else -> "YUY2"
            }
            return "$width\u00D7$height @ $fps fps $name"
        }
}
