/*
 * Defines the streaming backend's lifecycle: start, then update overlays or scene, stop, and
 * release. The status flags and selectScene have defaults, so engines override only what they
 * support.
 */
package com.elviza.androidstreamer.streaming

interface StreamingEngine {
    val isStreaming: Boolean
    val isStarting: Boolean
    val failureNeedsAttention: Boolean
        get() = false
    val overlayFailure: Boolean
        get() = false
    val audioFallback: Boolean
        get() = false
    val failureState: StreamerState?
        get() = null

    fun start(command: StreamCommand, overlays: OverlayAssets)
    fun updateOverlays(overlays: OverlayAssets)
    fun selectScene(scene: CameraScene) = Unit
    fun stop()
    fun release()
}
