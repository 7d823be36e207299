// Stand-in for Media3's MimeTypes: the MIME type constant the app uses.
package androidx.media3.common;

public final class MimeTypes {
    public static final String AUDIO_RAW = "audio/raw";

    private MimeTypes() {}
}
