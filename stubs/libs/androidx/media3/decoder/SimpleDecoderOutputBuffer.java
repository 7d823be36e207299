// Stand-in for Media3's SimpleDecoderOutputBuffer: decoded bytes in a native-order ByteBuffer.
package androidx.media3.decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SimpleDecoderOutputBuffer extends DecoderOutputBuffer {
    private final Owner<SimpleDecoderOutputBuffer> owner;
    public ByteBuffer data;

    public SimpleDecoderOutputBuffer(Owner<SimpleDecoderOutputBuffer> owner) {
        this.owner = owner;
    }

    /** Sets the timestamp and returns data ready for size bytes (position 0, limit size). */
    public ByteBuffer init(long timeUs, int size) {
        this.timeUs = timeUs;
        if (data == null || data.capacity() < size) {
            data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        }
        data.position(0);
        data.limit(size);
        return data;
    }

    @Override
    public void release() {
        owner.releaseOutputBuffer(this);
    }
}
