// Stand-in for RootEncoder's CodecErrorCallback: both onCodecError forms the app's code implements, each with an empty default.
package com.pedro.encoder

import android.media.MediaCodec
import com.pedro.encoder.utils.CodecUtil

interface CodecErrorCallback {
    fun onCodecError(type: CodecUtil.CodecTypeError, e: MediaCodec.CodecException) {}
    fun onCodecError(type: String, e: MediaCodec.CodecException) {}
}
