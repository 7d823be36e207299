/*
 * Signals that no usable audio input could be selected or configured.
 */
package com.elviza.androidstreamer.streaming

class AudioInputUnavailableException(message: String) : IllegalStateException(message)
