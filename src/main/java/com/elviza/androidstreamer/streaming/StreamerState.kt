/*
 * Pairs each streamer state with a display label and the value reported to the server.
 */
package com.elviza.androidstreamer.streaming

enum class StreamerState(val label: String, val serverValue: String) {
    READY("Waiting for a match", "ready"),
    STARTING("Starting camera stream", "starting"),
    STREAMING("Streaming live", "streaming"),
    /**
     * Reports the same server value as STREAMING, so only the label reveals the missing
     * microphone.
     */
    STREAMING_NO_AUDIO("Streaming live without microphone", "streaming"),
    STOPPED("Match stream stopped", "off"),
    CAMERA_ERROR("Camera unavailable", "camera-error"),
    AUDIO_ERROR("Microphone unavailable", "audio-error"),
    NETWORK_ERROR("Waiting for network", "network-error"),
}
