// Stand-in for RootEncoder's CodecUtil: the codec kinds the app asks for and the codec error types.
package com.pedro.encoder.utils

object CodecUtil {
    enum class CodecType { HARDWARE, SOFTWARE, FIRST_COMPATIBLE_FOUND }
    enum class CodecTypeError { AUDIO_CODEC }
}
