package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.overlay.ScoreSnapshot

/**
 * cameraScene defaults to null, so an implementation without camera control need not override it.
 */
interface StreamingApi {
    fun streamCommand(): StreamCommand
    fun scoreRevision(): String
    fun scorePng(): ByteArray
    fun logoPng(): ByteArray
    fun scoreSnapshot(): ScoreSnapshot
    /** Reports what is showing and returns a number with the commanded camera scene, or null. */
    fun cameraScene(showing: String): Pair<Int, CameraScene>? = null

    fun reportStatus(status: String)
}
