package com.elviza.androidstreamer.streaming;

/** Pure texture-coordinate math for aspect-filling and digitally zooming the camera preview. */
public final class CameraFrameGeometry {
    /**
     * Static helpers only; never instantiated.
     */
    private CameraFrameGeometry() {
    }

    /**
     * Builds four vertices as x,y,z,u,v for a TRIANGLE_STRIP. The visible texture window is
     * at most 1/zoom of the source frame and has the destination rectangle's aspect ratio.
     */
    public static float[] vertices(float frameAspect, float targetAspect, float left,
                                   float right, float zoom, boolean mirrored) {
        // The full vertical range of clip space, -1 to 1.
        return vertices(frameAspect, targetAspect, left, right, -1f, 1f, zoom, mirrored);
    }

    /** Builds vertices for an explicit vertical range inside the OpenGL ±1 coordinate space. */
    public static float[] vertices(float frameAspect, float targetAspect, float left,
                                   float right, float bottom, float top, float zoom,
                                   boolean mirrored) {
        // A zero, negative, NaN or infinite frame aspect falls back to the target aspect.
        final float frame = frameAspect > 0f && Float.isFinite(frameAspect)
                ? frameAspect : targetAspect;
        // An unusable target aspect falls back to 16/9.
        final float target = targetAspect > 0f && Float.isFinite(targetAspect)
                ? targetAspect : 16f / 9f;
        // If the frame aspect is still unusable, both fractions become exactly 1/magnification.
        final float sourceAspect = frame > 0f && Float.isFinite(frame) ? frame : target;
        final float requestedZoom = Float.isFinite(zoom) ? zoom : 1f;
        // Non-finite zoom means 1; zoom is clamped to 1..3, so the window is never larger than the
        // frame and never smaller than a third of it.
        final float magnification = Math.max(1.0f, Math.min(3.0f, requestedZoom));
        // For a 1920x1080 frame at zoom 1: widthFraction = 1080/1920 = 0.5625, so uLeft = 0.21875
        // and uRight = 0.78125; heightFraction = 1.
        final float widthFraction = Math.min(1f, target / sourceAspect) / magnification;
        final float heightFraction = Math.min(1f, sourceAspect / target) / magnification;
        // Centres the window in the texture.
        float uLeft = (1f - widthFraction) / 2f;
        float uRight = 1f - uLeft;
        final float vBottom = (1f - heightFraction) / 2f;
        final float vTop = 1f - vBottom;
        // Mirroring swaps only u, a horizontal flip; v is untouched.
        if (mirrored) {
            final float swap = uLeft;
            uLeft = uRight;
            uRight = swap;
        }
        // Strip order is bottom-left, bottom-right, top-left, top-right.
        return new float[]{
                left, bottom, 0f, uLeft, vBottom,
                right, bottom, 0f, uRight, vBottom,
                left, top, 0f, uLeft, vTop,
                right, top, 0f, uRight, vTop
        };
    }
}
