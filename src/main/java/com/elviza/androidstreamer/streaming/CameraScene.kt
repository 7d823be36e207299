package com.elviza.androidstreamer.streaming

import com.elviza.androidstreamer.config.MAX_CAMERAS

/**
 * A camera arrangement. Either one camera fills the whole output, or one camera
 * sits inside the other as picture-in-picture.
 */
data class CameraScene(val main: Int = 0, val inset: Int = -1) {
    /** `cam:<n>` for one camera, or `pip:<main>:<inset>` for picture-in-picture. */
    override fun toString(): String =
        if (inset >= 0) "pip:$main:$inset" else "cam:$main"

    companion object {
        val MAIN = CameraScene()

        fun parse(value: String): CameraScene? {
            val parts = value.trim().split(':')
            // Any part that is not an integer makes parse return null.
            val numbers = parts.drop(1).map { it.toIntOrNull() ?: return null }
            // Camera indices must be 0 to 3.
            if (numbers.any { it !in 0 until MAX_CAMERAS }) return null
            return when {
                parts[0] == "cam" && numbers.size == 1 -> CameraScene(numbers[0])
                // Picture-in-picture needs two different cameras: "pip:0:1" parses, "pip:1:1"
                // gives null.
                parts[0] == "pip" && numbers.size == 2 && numbers[0] != numbers[1] ->
                    CameraScene(numbers[0], numbers[1])
                else -> null
            }
        }
    }
}
