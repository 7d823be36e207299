// Stand-in for Media3's MediaCodecInfo: a platform decoder as the codec selector lists it.
package androidx.media3.exoplayer.mediacodec;

public final class MediaCodecInfo {
    public final boolean hardwareAccelerated;

    MediaCodecInfo(boolean hardwareAccelerated) {
        this.hardwareAccelerated = hardwareAccelerated;
    }
}
