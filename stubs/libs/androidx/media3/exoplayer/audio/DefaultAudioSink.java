// Stand-in for Media3's DefaultAudioSink: an audio output with no device behind it; it consumes each buffer whole.
package androidx.media3.exoplayer.audio;

import android.content.Context;
import java.nio.ByteBuffer;

public final class DefaultAudioSink implements AudioSink {
    private AudioSinkConfig config;

    private DefaultAudioSink() {}

    @Override
    public void configure(AudioSinkConfig audioSinkConfig) {
        config = audioSinkConfig;
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
        if (config == null) throw new IllegalStateException("Audio sink not configured");
        // Media3's DefaultAudioSink writes into an AudioTrack and may take only part of a buffer;
        // this stub drops the whole buffer at once.
        buffer.position(buffer.limit());
        return true;
    }

    public static final class Builder {
        public Builder(Context context) {}

        public Builder setEnableFloatOutput(boolean enableFloatOutput) {
            return this;
        }

        public DefaultAudioSink build() {
            return new DefaultAudioSink();
        }
    }
}
