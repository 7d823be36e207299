package com.elviza.androidstreamer.streaming

/**
 * Process-wide scene status: a description of what is currently being shown.
 */
object CameraSceneStatus {
    /**
     * Volatile makes a write from one thread visible to readers on others.
     */
    @Volatile
    var showing: String = ""
}
