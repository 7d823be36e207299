package com.elviza.androidstreamer.streaming

import android.media.MediaCodecInfo.CodecProfileLevel

/** Bitrate, frame rate and encoder attempts for one output size. */
internal object VideoEncodingPolicy {
    /** Output heights that may stream at 60 fps, each with its 16:9 width. */
    val SMOOTH_SIZES: Map<Int, Int> = mapOf(720 to 1_280, 1_080 to 1_920)

    /** A capture mode counts as smooth from 59 fps, so a 59.94 fps mode reported as 59 still does. */
    private const val SMOOTH_MODE_FPS = 59
    /** TargetedUvcCameraSource counts a sample as slow below 0.9 × the target; 60 fps needs 54. */
    private const val SMOOTH_DELIVERY_FPS = 54.0

    /**
     * Video bits per second. The 30 fps rate rises with the height; other rates scale it
     * linearly around it, so 60 fps takes one and a half times the 30 fps rate.
     */
    fun bitrate(height: Int, fps: Int): Int {
        val at30 = when {
            height >= 2_160 -> 16_000_000
            height >= 1_080 -> 5_000_000
            height >= 720 -> 3_000_000
            height >= 480 -> 1_500_000
            else -> 800_000
        }
        return at30 / 2 * (30 + fps) / 30
    }

    /** 60 only for a single USB camera known to deliver 60 fps at a smooth height; 30 otherwise. */
    fun outputFps(smoothFpsEnabled: Boolean, height: Int, targetedFixedFocus: Boolean, remembered60: Boolean): Int =
        if (smoothFpsEnabled && targetedFixedFocus && remembered60 && height in SMOOTH_SIZES) 60 else 30

    /**
     * Encoder attempts, best first: HEVC, AVC High at the level the size and rate need, then AVC
     * with the encoder's defaults. Rejected encodings are skipped; AVC_DEFAULT is never rejected,
     * so the list is never empty. HEVC goes to RTMP(S) destinations, whose client publishes it as
     * enhanced RTMP, and to a local test (null URL), which sends nothing.
     */
    fun plans(
        hevcEnabled: Boolean,
        outputUrl: String?,
        width: Int,
        height: Int,
        fps: Int,
        rejected: Set<VideoEncoding>,
    ): List<VideoEncodingPlan> {
        val hevcDestination = outputUrl == null || outputUrl.startsWith("rtmp://", true) ||
            outputUrl.startsWith("rtmps://", true)
        return listOfNotNull(
            VideoEncodingPlan(VideoEncoding.HEVC).takeIf { hevcEnabled && hevcDestination },
            avcLevel(width, height, fps)?.let { VideoEncodingPlan(VideoEncoding.AVC_HIGH, CodecProfileLevel.AVCProfileHigh, it) },
            VideoEncodingPlan(VideoEncoding.AVC_DEFAULT),
        ).filter { it.encoding == VideoEncoding.AVC_DEFAULT || it.encoding !in rejected }
    }

    /** 0 means the mode is not verified yet, which is not "below". */
    fun modeBelowSmoothFps(verifiedCaptureFps: Int): Boolean = verifiedCaptureFps in 1 until SMOOTH_MODE_FPS

    fun deliveryBelowSmoothFps(receivedFps: Double): Boolean = receivedFps < SMOOTH_DELIVERY_FPS

    /** The smooth heights for which the camera offers a usable mode at least that large at 60 fps. */
    fun smoothHeights(advertised: List<UvcCaptureMode>): Set<Int> =
        SMOOTH_SIZES.filter { (height, width) ->
            advertised.any {
                it.fps in SMOOTH_MODE_FPS..60 && it.width >= width && it.height >= height &&
                    (it.type == 7 || it.isH264 && UsbH264Decoder.supported(it))
            }
        }.keys

    /**
     * The lowest H.264 level whose frame size and macroblock rate hold the output, or null above
     * level 5.2. Macroblocks are 16×16 pixels.
     */
    private fun avcLevel(width: Int, height: Int, fps: Int): Int? {
        val frameBlocks = ((width + 15) / 16).toLong() * ((height + 15) / 16)
        val blockRate = frameBlocks * fps
        return AVC_LEVELS.firstOrNull { (_, maxFrame, maxRate) -> frameBlocks <= maxFrame && blockRate <= maxRate }?.first
    }

    /** Level, maximum macroblocks per frame, maximum macroblocks per second (H.264 table A-1). */
    private val AVC_LEVELS = listOf(
        Triple(CodecProfileLevel.AVCLevel3, 1_620L, 40_500L),
        Triple(CodecProfileLevel.AVCLevel31, 3_600L, 108_000L),
        Triple(CodecProfileLevel.AVCLevel32, 5_120L, 216_000L),
        Triple(CodecProfileLevel.AVCLevel4, 8_192L, 245_760L),
        Triple(CodecProfileLevel.AVCLevel42, 8_704L, 522_240L),
        Triple(CodecProfileLevel.AVCLevel5, 22_080L, 589_824L),
        Triple(CodecProfileLevel.AVCLevel51, 36_864L, 983_040L),
        Triple(CodecProfileLevel.AVCLevel52, 36_864L, 2_073_600L),
    )
}
