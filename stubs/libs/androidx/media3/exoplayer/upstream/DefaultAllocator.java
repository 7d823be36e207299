// Stand-in for Media3's DefaultAllocator: the media buffer allocator; the stand-in player allocates nothing.
package androidx.media3.exoplayer.upstream;

public final class DefaultAllocator {
    public DefaultAllocator(boolean trimOnReset, int individualAllocationSize) {}

    public int getTotalBytesAllocated() {
        return 0;
    }
}
