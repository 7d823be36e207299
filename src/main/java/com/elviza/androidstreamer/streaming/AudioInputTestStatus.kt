/*
 * Holds one microphone check update sent to the onStatus callback.
 */
package com.elviza.androidstreamer.streaming

data class AudioInputTestStatus(
    val requestedLabel: String,
    val routedLabel: String?,
    val levelPercent: Int,
    val routeVerified: Boolean,
    val message: String,
)
