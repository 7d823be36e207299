/*
 * Names the audio input choices; AUTO is AudioInputPreference's default.
 */
package com.elviza.androidstreamer.config

enum class AudioInputMode {
    AUTO,
    TABLET,
    USB
}
