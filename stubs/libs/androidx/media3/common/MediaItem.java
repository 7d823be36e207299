// Stand-in for Media3's MediaItem: a media item made from a URI string.
package androidx.media3.common;

public final class MediaItem {
    /** The item's URI, read by the stand-in media sources. */
    public final String uri;

    private MediaItem(String uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(uri);
    }
}
