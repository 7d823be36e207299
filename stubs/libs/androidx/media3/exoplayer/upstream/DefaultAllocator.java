// Stand-in for Media3's DefaultAllocator: the media buffer allocator. The stand-in player buffers no media,
// so nothing is ever allocated from it.
package androidx.media3.exoplayer.upstream;

public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {}

    public int getTotalBytesAllocated() {
        return 0;
    }
}
