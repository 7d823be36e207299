// Stand-in for Media3's AudioSink: takes decoded PCM in the configured format.
package androidx.media3.exoplayer.audio;

import androidx.media3.common.Format;
import java.nio.ByteBuffer;

/** handleBuffer() consumes bytes by advancing the buffer's position and returns true once all is consumed. */
public interface AudioSink {
    void configure(AudioSinkConfig audioSinkConfig);

    boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount);

    final class AudioSinkConfig {
        public final Format format;

        public AudioSinkConfig(Format format) {
            this.format = format;
        }
    }
}
