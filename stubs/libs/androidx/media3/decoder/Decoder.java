// Stand-in for Media3's Decoder: input buffers are dequeued, filled and queued; decoded output buffers are dequeued.
package androidx.media3.decoder;

public interface Decoder<I, O, E extends DecoderException> {
    String getName();

    /** A free input buffer, or null when all are in use. */
    I dequeueInputBuffer() throws E;

    void queueInputBuffer(I inputBuffer) throws E;

    /** The next decoded output buffer, or null when none is ready. */
    O dequeueOutputBuffer() throws E;

    void release();
}
