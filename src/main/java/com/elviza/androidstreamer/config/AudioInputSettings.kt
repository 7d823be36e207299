/*
 * Stores audio sync offsets by camera source and audio input, and reads them back clamped to ±5000
 * ms.
 */
package com.elviza.androidstreamer.config

const val MIN_AUDIO_SYNC_OFFSET_MS = -5_000

const val MAX_AUDIO_SYNC_OFFSET_MS = 5_000

fun audioSyncProfileKey(
    cameraSource: CameraSource,
    audioInput: AudioInputPreference
): String = "${cameraSource.name}|${audioInput.stableKey()}"

/**
 * A missing key reads as 0; a stored 7000 reads as 5000.
 */
fun Map<String, Int>.delayFor(
    cameraSource: CameraSource,
    audioInput: AudioInputPreference
): Int =
    (this[audioSyncProfileKey(cameraSource, audioInput)] ?: 0)
        .coerceIn(MIN_AUDIO_SYNC_OFFSET_MS, MAX_AUDIO_SYNC_OFFSET_MS)
