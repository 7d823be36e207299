// Stand-in for Media3's ForwardingAudioSink: passes every call to another sink.
package androidx.media3.exoplayer.audio;

import java.nio.ByteBuffer;

public class ForwardingAudioSink implements AudioSink {
    private final AudioSink sink;

    public ForwardingAudioSink(AudioSink sink) {
        this.sink = sink;
    }

    @Override
    public void configure(AudioSinkConfig audioSinkConfig) {
        sink.configure(audioSinkConfig);
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
        return sink.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
    }
}
