/*
 * Checks the order of encoder plans that VideoEncodingPolicy tries, and when it allows 60 fps
 * output.
 */
package com.elviza.androidstreamer.streaming

import android.media.MediaCodecInfo.CodecProfileLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoEncodingPolicyTest {
    @Test
    fun plansGoFromHevcToAvcHighAtTheFittingLevelToDefaultsSkippingRejectedOnes() {
        val url = "rtmp://127.0.0.1/live/key"
        // With HEVC allowed at 1920x1080 and 30 fps, HEVC comes first, then AVC High at level 4,
        // then the default encoder.
        assertEquals(
            listOf(
                VideoEncodingPlan(VideoEncoding.HEVC),
                VideoEncodingPlan(VideoEncoding.AVC_HIGH, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel4),
                VideoEncodingPlan(VideoEncoding.AVC_DEFAULT),
            ),
            VideoEncodingPolicy.plans(true, url, 1920, 1080, 30, emptySet()),
        )
        // Without HEVC and at 60 fps, the same size needs AVC level 4.2 in place of level 4.
        assertEquals(
            listOf(
                VideoEncodingPlan(VideoEncoding.AVC_HIGH, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel42),
                VideoEncodingPlan(VideoEncoding.AVC_DEFAULT),
            ),
            VideoEncodingPolicy.plans(false, url, 1920, 1080, 60, emptySet()),
        )
        // With HEVC and AVC High both rejected and no URL, only the default plan is left.
        assertEquals(
            listOf(VideoEncodingPlan(VideoEncoding.AVC_DEFAULT)),
            VideoEncodingPolicy.plans(true, null, 1280, 720, 30, setOf(VideoEncoding.HEVC, VideoEncoding.AVC_HIGH)),
        )
    }

    @Test
    fun sixtyFpsOnlyForASingleUsbCameraRememberedSmoothAtASmoothHeight() {
        // 60 fps needs all four conditions at once: the first flag true, a height of 1080,
        // targetedFixedFocus and remembered60; the lines below each drop one and get 30.
        assertEquals(60, VideoEncodingPolicy.outputFps(true, 1080, targetedFixedFocus = true, remembered60 = true))
        assertEquals(30, VideoEncodingPolicy.outputFps(true, 480, targetedFixedFocus = true, remembered60 = true))
        assertEquals(30, VideoEncodingPolicy.outputFps(true, 1080, targetedFixedFocus = false, remembered60 = true))
        assertEquals(30, VideoEncodingPolicy.outputFps(false, 1080, targetedFixedFocus = true, remembered60 = true))
        // A mode of 0 fps does not count as below smooth, while 30 does and 60 does not.
        assertFalse(VideoEncodingPolicy.modeBelowSmoothFps(0))
        assertTrue(VideoEncodingPolicy.modeBelowSmoothFps(30))
        assertFalse(VideoEncodingPolicy.modeBelowSmoothFps(60))
    }
}
