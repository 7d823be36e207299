// Stand-in for Media3's DecoderAudioRenderer: decodes audio samples with the subclass's decoder into the audio sink.
package androidx.media3.exoplayer.audio;

import android.os.Handler;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.Decoder;
import androidx.media3.decoder.DecoderException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoderOutputBuffer;
import androidx.media3.exoplayer.Renderer;
import java.nio.ByteBuffer;

/** queueSample() stands for the sample stream that a player would read. */
public abstract class DecoderAudioRenderer<
        T extends Decoder<DecoderInputBuffer, ? extends SimpleDecoderOutputBuffer, ? extends DecoderException>>
        implements Renderer {
    private final AudioSink audioSink;
    private Format inputFormat;
    private T decoder;

    public DecoderAudioRenderer(Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        this.audioSink = audioSink;
    }

    /** Decodes one sample of the given format and writes the PCM to the sink; false if no input buffer was free. */
    public final boolean queueSample(Format format, ByteBuffer sample, long timeUs) throws DecoderException {
        if (format != inputFormat) {
            if (supportsFormatInternal(format) != C.FORMAT_HANDLED) {
                throw new DecoderException("Unsupported format: " + format.sampleMimeType);
            }
            if (decoder != null) decoder.release();
            decoder = createDecoder(format, null);
            inputFormat = format;
            audioSink.configure(new AudioSink.AudioSinkConfig(getOutputFormat(decoder)));
        }
        DecoderInputBuffer input = decoder.dequeueInputBuffer();
        if (input == null) return false;
        input.ensureSpaceForWrite(sample.remaining());
        input.data.put(sample);
        input.data.flip();
        input.timeUs = timeUs;
        decoder.queueInputBuffer(input);
        SimpleDecoderOutputBuffer output;
        while ((output = decoder.dequeueOutputBuffer()) != null) {
            audioSink.handleBuffer(output.data, output.timeUs, 1);
            output.release();
        }
        return true;
    }

    /** C.FORMAT_HANDLED when this renderer decodes the format. */
    public final int supportsFormat(Format format) {
        return supportsFormatInternal(format);
    }

    protected abstract int supportsFormatInternal(Format format);

    protected abstract T createDecoder(Format format, CryptoConfig cryptoConfig) throws DecoderException;

    protected abstract Format getOutputFormat(T decoder);
}
