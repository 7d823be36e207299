package com.elviza.androidstreamer.streaming

/** The cameras and layout used to show a scene. */
data class CameraScenePlan(
    val primary: Int,
    val second: Int,
    val layout: TwoCameraFilterRender.Layout,
    val shown: CameraScene
)
