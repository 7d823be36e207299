// Stand-in for Media3's C: the constants the app uses, with the library's values.
package androidx.media3.common;

public final class C {
    public static final int ENCODING_PCM_16BIT = 2;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int FORMAT_HANDLED = 4;
    public static final int FORMAT_UNSUPPORTED_SUBTYPE = 1;
    public static final int FORMAT_UNSUPPORTED_TYPE = 0;
    public static final int CRYPTO_TYPE_NONE = 0;

    private C() {}
}
