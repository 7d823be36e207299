package com.elviza.androidstreamer.streaming

import android.media.AudioFormat

/** One concrete audio capture format: sample rate and channel layout. */
data class AudioCaptureFormat(val sampleRate: Int, val isStereo: Boolean) {
    /**
     * 44,100 is shown as 44.1; other rates divide by 1000, so 32,000 reads 32 kHz.
     */
    val label: String
        get() = "${if (sampleRate == 44_100) "44.1" else (sampleRate / 1000).toString()} kHz ${if (isStereo) "stereo" else "mono"}"
    val channelMask: Int
        get() = if (isStereo) AudioFormat.CHANNEL_IN_STEREO else AudioFormat.CHANNEL_IN_MONO
}
