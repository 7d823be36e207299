/*
 * An IllegalStateException subtype that carries only a message, so callers can catch this case
 * apart from others.
 */
package com.elviza.androidstreamer.streaming

class ForegroundServiceUnavailableException(
    message: String,
) : IllegalStateException(message)
