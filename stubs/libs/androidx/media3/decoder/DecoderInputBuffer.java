// Stand-in for Media3's DecoderInputBuffer: a buffer of compressed data with its timestamp.
package androidx.media3.decoder;

import java.nio.ByteBuffer;

public class DecoderInputBuffer {
    public static final int BUFFER_REPLACEMENT_MODE_NORMAL = 1;

    public ByteBuffer data;
    public long timeUs;

    public DecoderInputBuffer(int bufferReplacementMode) {}

    /** Makes room for length more bytes after the current position, keeping what was written. */
    public void ensureSpaceForWrite(int length) {
        if (data == null) {
            data = ByteBuffer.allocate(length);
        } else if (data.capacity() - data.position() < length) {
            ByteBuffer larger = ByteBuffer.allocate(data.position() + length);
            data.flip();
            larger.put(data);
            data = larger;
        }
    }

    public void clear() {
        if (data != null) data.clear();
        timeUs = 0;
    }
}
