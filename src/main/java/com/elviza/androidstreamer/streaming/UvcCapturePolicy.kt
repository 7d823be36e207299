package com.elviza.androidstreamer.streaming

internal object UvcCapturePolicy {
    /**
     * Returns at most one H.264 mode followed by up to eight MJPEG fallbacks, best first.
     * With a shared USB controller only modes of at least 1920x1080 at exactly 30 fps are used.
     */
    fun candidates(
        modes: List<UvcCaptureMode>,
        width: Int,
        height: Int,
        fps: Int,
        sharedUsb: Boolean
    ): List<UvcCaptureMode> {
        // Long keeps the product from overflowing Int.
        val requestedPixels = width.toLong() * height
        // Shared USB only admits modes of at least 1920x1080, so the budget never drops below that
        // size. A 1280x720 request still gets a 2,073,600 pixel budget.
        val maxPixels = if (sharedUsb) maxOf(requestedPixels, 1920L * 1080L) else requestedPixels
        val usable = modes.filter {
            it.width in 1..4096 &&
                it.height in 1..2160 &&
                it.fps in 10..60 &&
                // type 7 is MJPEG
                (it.type == 7 || it.isH264) &&
                (!sharedUsb || (it.width >= 1920 && it.height >= 1080 && it.fps == 30))
        }.distinct()

        // Ranking order: within budget first, then fps in 24..requested, then largest within
        // budget or smallest over it, nearest aspect ratio, nearest fps, and H.264 before MJPEG.
        val ranked = usable.sortedWith(
            compareBy<UvcCaptureMode>(
                { if (it.pixels <= maxPixels) 0 else 1 },
                { if (it.fps in 24..fps) 0 else if (it.fps <= fps) 1 else 2 },
                { if (it.pixels <= maxPixels) -it.pixels else it.pixels },
                {
                    kotlin.math.abs(
                        (it.width.toDouble() / it.height.toDouble()) -
                            (width.toDouble() / height.toDouble())
                    )
                },
                { kotlin.math.abs(it.fps - fps) },
                { if (it.isH264) 0 else 1 }
            )
        )
        // Best-ranked mode for each format and resolution
        val bestPerShape = ranked
            .groupBy { Triple(it.type, it.width, it.height) }
            .map { it.value.first() }
        val mjpegFallbacks = bestPerShape
            .filter { it.type == 7 }
            .take(8)
        val selectedMjpeg = mjpegFallbacks.firstOrNull()
        // H.264 must match the top MJPEG resolution, with fps between that mode's fps and the
        // requested fps, so it never ranks below the first fallback.
        val h264Candidates = bestPerShape
            .filter {
                it.isH264 &&
                    (selectedMjpeg == null ||
                        (it.width == selectedMjpeg.width &&
                            it.height == selectedMjpeg.height &&
                            it.fps >= selectedMjpeg.fps &&
                            it.fps <= fps))
            }
            .take(1)
        return h264Candidates + mjpegFallbacks
    }

    /** Index of the first MJPEG mode, or -1 if there is none. */
    fun mjpegFallbackIndex(modes: List<UvcCaptureMode>): Int =
        modes.indexOfFirst { it.type == 7 }

    /** True if the candidate needs no more pixels and no more pixels per second than the previous mode. */
    fun lighter(candidate: UvcCaptureMode, previous: UvcCaptureMode): Boolean =
        candidate.pixels <= previous.pixels &&
            candidate.pixels * candidate.fps <= previous.pixels * previous.fps
}
