/*
 * Records video renderer errors as CAMERA_ERROR, but only while the token matches the engine's
 * current generation, so errors from an earlier session are dropped.
 */
package com.elviza.androidstreamer.streaming

import com.pedro.library.view.RenderErrorCallback

internal class RootEncoderStreamingEngineRenderErrorCallback(private val token: Long, private val owner: RootEncoderStreamingEngine) : RenderErrorCallback {
    override fun onRenderError(error: RuntimeException) {
        if (token == owner.generation.get()) owner.recordFailure(StreamerState.CAMERA_ERROR, "Video renderer failed: ${error.message}")
    }
}
