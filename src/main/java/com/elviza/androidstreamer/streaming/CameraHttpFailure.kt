/*
 * IOException holding a message for display, plus retry and rejected-login flags.
 */
package com.elviza.androidstreamer.streaming

import java.io.IOException

class CameraHttpFailure(
    val publicMessage: String,
    val retryable: Boolean = false,
    val credentialsRejected: Boolean = false
) : IOException(publicMessage)
