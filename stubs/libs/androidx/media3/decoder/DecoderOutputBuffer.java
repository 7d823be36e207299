// Stand-in for Media3's DecoderOutputBuffer: a decoded buffer that goes back to its owner on release.
package androidx.media3.decoder;

public abstract class DecoderOutputBuffer {
    public long timeUs;

    public interface Owner<S extends DecoderOutputBuffer> {
        void releaseOutputBuffer(S outputBuffer);
    }

    public abstract void release();
}
