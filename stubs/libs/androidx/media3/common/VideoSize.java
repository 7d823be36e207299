// Stand-in for Media3's VideoSize: the decoded video's size and pixel aspect ratio as public fields.
package androidx.media3.common;

public final class VideoSize {
    public final int width;
    public final int height;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height, float pixelWidthHeightRatio) {
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = pixelWidthHeightRatio;
    }
}
