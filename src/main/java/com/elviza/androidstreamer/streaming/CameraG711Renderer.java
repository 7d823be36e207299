/*
 * Plays G.711 A-law or mu-law audio through Media3's decoder-based audio renderer by expanding
 * every 8-bit code to one 16-bit PCM sample. The renderer accepts only unencrypted alaw or mlaw
 * tracks at 8 to 48 kHz with one or two channels, builds a G711Decoder for the track format, and
 * reports raw 16-bit PCM at the same rate and channel count. The decoder keeps that format so
 * decode picks the right law and checks frame alignment, and each input byte passes through
 * expand.
 */
package com.elviza.androidstreamer.streaming;

import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class CameraG711Renderer extends DecoderAudioRenderer<CameraG711Renderer.G711Decoder> {
    CameraG711Renderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        super(eventHandler, eventListener, audioSink);
    }

    @Override
    public String getName() {
        return "StreamON-G711";
    }

    @Override
    protected int supportsFormatInternal(Format format) {
        // An unknown MIME type is reported as an unsupported type, while a known law with
        // encryption, an out-of-range rate or channel count is reported as an unsupported subtype;
        // for example, a 96 kHz alaw track gets the subtype result.
        boolean supported = "audio/g711-alaw".equals(format.sampleMimeType)
                || "audio/g711-mlaw".equals(format.sampleMimeType);
        if (!supported) return C.FORMAT_UNSUPPORTED_TYPE;
        if (format.cryptoType != C.CRYPTO_TYPE_NONE
                || format.sampleRate < 8_000
                || format.sampleRate > 48_000
                || format.channelCount < 1
                || format.channelCount > 2) {
            return C.FORMAT_UNSUPPORTED_SUBTYPE;
        }
        return C.FORMAT_HANDLED;
    }

    @Override
    protected G711Decoder createDecoder(Format format, CryptoConfig cryptoConfig) {
        return new G711Decoder(format);
    }

    @Override
    protected Format getOutputFormat(G711Decoder decoder) {
        // Output doubles the byte rate of the input, so an 8 kHz mono stream of 8 000 bytes per
        // second becomes 16 000 bytes per second of PCM.
        return new Format.Builder()
                .setSampleMimeType(MimeTypes.AUDIO_RAW)
                .setPcmEncoding(C.ENCODING_PCM_16BIT)
                .setSampleRate(decoder.format.sampleRate)
                .setChannelCount(decoder.format.channelCount)
                .build();
    }

    static final class G711Decoder extends SimpleDecoder<
            DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException> {
        final Format format;

        G711Decoder(Format format) {
            // Four input and four output buffers circulate between the renderer and the decoder
            // thread.
            super(new DecoderInputBuffer[4], new SimpleDecoderOutputBuffer[4]);
            this.format = format;
            setInitialInputBufferSize(8 * 1024);
        }

        @Override
        public String getName() {
            return "StreamON-G711";
        }

        @Override
        protected DecoderInputBuffer createInputBuffer() {
            // Normal replacement mode lets a sample larger than the initial 8 KiB get a bigger
            // buffer.
            return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
        }

        @Override
        protected SimpleDecoderOutputBuffer createOutputBuffer() {
            // Finished output buffers go back to this decoder's pool through releaseOutputBuffer.
            return new SimpleDecoderOutputBuffer(this::releaseOutputBuffer);
        }

        @Override
        protected DecoderException createUnexpectedDecodeException(Throwable error) {
            return new DecoderException("G.711 decode failed", error);
        }

        @Override
        protected DecoderException decode(
                DecoderInputBuffer input,
                SimpleDecoderOutputBuffer output,
                boolean reset
        ) {
            ByteBuffer compressed = input.data;
            // Packets that are null, over 64 KiB, or not a whole number of frames are rejected;
            // 161 bytes in stereo fails. The error is returned, not thrown, so SimpleDecoder
            // reports it.
            if (compressed == null
                    || compressed.remaining() > 64 * 1024
                    || compressed.remaining() % format.channelCount != 0) {
                return new DecoderException("Invalid G.711 packet");
            }
            // 160 input bytes need 320 output bytes; the 64 KiB cap bounds this at 128 KiB.
            int pcmBytes = compressed.remaining() * Short.BYTES;
            ByteBuffer pcm = output.init(input.timeUs, pcmBytes);
            boolean aLaw = "audio/g711-alaw".equals(format.sampleMimeType);
            while (compressed.hasRemaining()) {
                // The mask turns the signed byte into 0..255 before expansion.
                pcm.putShort(expand(compressed.get() & 0xFF, aLaw));
            }
            ((Buffer) pcm).flip();
            // Null means success; the preceding flip limits the buffer to the samples just
            // written.
            return null;
        }
    }

    /**
     * Maps one G.711 code to linear PCM: A-law 0xFF gives exponent 2 and magnitude 160, so (160 +
     * 264) << 1 = 848; mu-law 0x00 gives (120 + 132) << 7 minus the bias, -32124.
     */
    static short expand(int value, boolean aLaw) {
        if (aLaw) {
            // A-law transmits with alternate bits inverted, and XOR 0x55 restores them.
            value ^= 0x55;
            int exponent = (value & 0x70) >> 4;
            int magnitude = (value & 0x0F) << 4;
            if (exponent == 0) {
                // The lowest segment is linear, so only the half-step 8 is added.
                magnitude += 8;
            } else {
                // 0x108 adds the segment's implicit leading bit (256) plus the half-step 8 before
                // scaling.
                magnitude = (magnitude + 0x108) << (exponent - 1);
            }
            // After inversion, a clear sign bit means a negative sample.
            return (short) ((value & 0x80) == 0 ? -magnitude : magnitude);
        }
        // Mu-law codes are stored complemented; the bias 0x84 is added before the shift and
        // removed afterwards, so 0xFF decodes to exactly 0.
        value = ~value;
        int magnitude = (((value & 0x0F) << 3) + 0x84) << ((value & 0x70) >> 4);
        return (short) ((value & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84);
    }
}
