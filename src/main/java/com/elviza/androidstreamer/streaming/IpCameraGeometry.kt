/*
 * Returns x and y scales that fit the whole source inside the output aspect, then multiplies them
 * by zoom clamped to 1–3. For example, 4:3 into 16:9 gives 0.75 and 1.
 */
package com.elviza.androidstreamer.streaming

internal fun ipCameraScale(sourceAspect: Float, outputAspect: Float, zoom: Float): FloatArray {
    val output = outputAspect.takeIf { it.isFinite() && it > 0f } ?: 16f / 9f
    val source = sourceAspect.takeIf { it.isFinite() && it > 0f } ?: output
    val requestedZoom = zoom.takeIf { it.isFinite() }?.coerceIn(1f, 3f) ?: 1f
    // Fit the entire frame first, then apply the zoom.
    return floatArrayOf(
        minOf(1f, source / output) * requestedZoom,
        minOf(1f, output / source) * requestedZoom,
    )
}
