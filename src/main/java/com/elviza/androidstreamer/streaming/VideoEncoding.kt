package com.elviza.androidstreamer.streaming

import com.pedro.common.VideoCodec

/** Video encodings with their codec and display label. */
enum class VideoEncoding(val codec: VideoCodec, val label: String) {
    /**
     * Two entries share H264 and differ only in label.
     */
    HEVC(VideoCodec.H265, "H.265"),
    AVC_HIGH(VideoCodec.H264, "H.264 High"),
    AVC_DEFAULT(VideoCodec.H264, "H.264")
}
