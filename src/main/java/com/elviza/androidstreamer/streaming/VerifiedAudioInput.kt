package com.elviza.androidstreamer.streaming

import android.media.AudioDeviceInfo
import android.media.MediaRecorder

/** A selected audio input device with its capture format and audio source. */
data class VerifiedAudioInput(
    val requestedDevice: AudioDeviceInfo,
    val format: AudioCaptureFormat,
    val audioSource: Int = MediaRecorder.AudioSource.MIC
)
