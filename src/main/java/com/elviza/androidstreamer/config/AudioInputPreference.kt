/*
 * Holds the chosen audio input and reduces it to a string key for per-input sync offsets.
 */
package com.elviza.androidstreamer.config

data class AudioInputPreference(
    val mode: AudioInputMode = AudioInputMode.AUTO,
    val usbProductName: String? = null,
    val usbOrdinal: Int = 0
) {
    /**
     * E.g. USB, " Mic ", -1 gives "USB:Mic:0"; null and blank names share a key.
     */
    fun stableKey(): String =
        "${mode.name}:${usbProductName.orEmpty().trim()}:${usbOrdinal.coerceAtLeast(0)}"
}
