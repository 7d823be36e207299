// Stand-in for Media3's AudioAttributes: only the default attributes, which the player accepts.
package androidx.media3.common;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();

    private AudioAttributes() {}
}
