/*
 * Passes encoder failures to the engine only while its token still equals the engine's current
 * generation, so callbacks from an earlier session are ignored. A failure of any non-audio encoder
 * first rejects encoding. Every failure is then recorded, as AUDIO_ERROR for the audio codec and
 * as CAMERA_ERROR for all other types.
 */
package com.elviza.androidstreamer.streaming

import android.media.MediaCodec
import com.pedro.encoder.CodecErrorCallback
import com.pedro.encoder.utils.CodecUtil.CodecTypeError

internal class RootEncoderStreamingEngineCodecErrorCallback(private val token: Long, private val owner: RootEncoderStreamingEngine) : CodecErrorCallback {
    override fun onCodecError(type: CodecTypeError, e: MediaCodec.CodecException) {
        // Generation is read again on the next line, so rejectEncoding always runs before
        // recordFailure within one callback.
        if (token == owner.generation.get() && type != CodecTypeError.AUDIO_CODEC) owner.rejectEncoding("encoder error")
        if (token == owner.generation.get()) owner.recordFailure(if (type == CodecTypeError.AUDIO_CODEC) StreamerState.AUDIO_ERROR else StreamerState.CAMERA_ERROR, "Encoder $type failed: ${e.diagnosticInfo}")
    }
    override fun onEncodeError(type: CodecTypeError, e: IllegalStateException): Boolean {
        if (token == owner.generation.get() && type != CodecTypeError.AUDIO_CODEC) owner.rejectEncoding("encoder stopped")
        if (token == owner.generation.get()) owner.recordFailure(if (type == CodecTypeError.AUDIO_CODEC) StreamerState.AUDIO_ERROR else StreamerState.CAMERA_ERROR, "Encoder $type stopped: ${e.message}")
        return false
    }
}
