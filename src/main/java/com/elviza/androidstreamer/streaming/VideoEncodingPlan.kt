package com.elviza.androidstreamer.streaming

/** Chosen encoding with its profile and level, both -1 by default. */
data class VideoEncodingPlan(
    val encoding: VideoEncoding,
    val profile: Int = -1,
    val level: Int = -1
)
