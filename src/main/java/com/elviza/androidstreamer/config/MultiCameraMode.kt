package com.elviza.androidstreamer.config

/** How multi-camera views behave when they aren't the one on screen. */
enum class MultiCameraMode {
    /** Cameras run only when needed. */
    ON_DEMAND,

    /** All cameras stay running. */
    KEEP_RUNNING
}
