/*
 * Pairs an audio input preference with the label shown for it.
 */
package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.AudioInputPreference

data class AudioInputOption(
    val preference: AudioInputPreference,
    val label: String,
)
