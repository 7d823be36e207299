/*
 * Turns a comma-separated server response into either a stream request (key, resolution height,
 * overlay positions, camera options, audio flag) or a control command. A blank key means stop, and
 * "restart" or "reboot" are control keys. The derived properties let callers branch on the command
 * and build the RTMP target.
 */
package com.elviza.androidstreamer.streaming

data class StreamCommand(
    val streamKey: String,
    val height: Int,
    val scoreX: Int,
    val scoreY: Int,
    val logoX: Int,
    val logoY: Int,
    val cameraOptions: String,
    val audioRequested: Boolean,
) {
    val isStop: Boolean
        get() = streamKey.isBlank()

    val isRestart: Boolean
        get() = streamKey == "restart"

    val isReboot: Boolean
        get() = streamKey == "reboot"

    // A bare key is sent to YouTube's ingest; a malformed "rtmp:/" prefix is repaired.
    val outputUrl: String
        get() = when {
            streamKey.startsWith("rtmp://", ignoreCase = true) ||
                streamKey.startsWith("rtmps://", ignoreCase = true) -> streamKey
            streamKey.startsWith("rtmp:/", ignoreCase = true) ->
                streamKey.replaceFirst("rtmp:/", "rtmp://", ignoreCase = true)
            else -> "rtmp://a.rtmp.youtube.com/live2/$streamKey"
        }

    companion object {
        private val SUPPORTED_HEIGHTS = setOf(240, 360, 480, 720, 1080, 2160)

        fun parse(response: String): StreamCommand {
            // The split is on every comma, so a key containing a comma would be cut into separate
            // fields.
            val fields = response.trim().split(',')
            val streamKey = fields.getOrNull(0)?.trim().orEmpty()
            // Control keys return before the field count is checked, so a bare "restart" response
            // is valid.
            if (streamKey.isBlank() || streamKey == "restart" || streamKey == "reboot") {
                return StreamCommand(streamKey, 0, 0, 0, 0, 0, "", false)
            }
            require(fields.size >= 8) { "Invalid stream response from server." }
            // An unsupported or non-numeric height falls back to 720, for example "1000" becomes
            // 720. Any fields after the eighth are ignored, and audio is requested only when field
            // 7 parses to exactly 1.
            return StreamCommand(
                streamKey = streamKey,
                height = fields[1].trim().toIntOrNull()?.takeIf { it in SUPPORTED_HEIGHTS } ?: 720,
                scoreX = fields[2].trim().toIntOrNull() ?: 0,
                scoreY = fields[3].trim().toIntOrNull() ?: 0,
                logoX = fields[4].trim().toIntOrNull() ?: 0,
                logoY = fields[5].trim().toIntOrNull() ?: 0,
                cameraOptions = fields[6].trim(),
                audioRequested = fields[7].trim().toIntOrNull() == 1,
            )
        }
    }
}
