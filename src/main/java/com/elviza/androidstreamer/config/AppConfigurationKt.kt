@file:JvmName("AppConfigurationKt")

package com.elviza.androidstreamer.config

/**
 * Microphone volume spans 0 to 200 percent, with 100 as the default.
 */
const val MIN_MICROPHONE_VOLUME_PERCENT = 0

const val MAX_MICROPHONE_VOLUME_PERCENT = 200

const val DEFAULT_MICROPHONE_VOLUME_PERCENT = 100
