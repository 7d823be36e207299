// Stand-in for RootEncoder's Sprite: places an overlay in percent of the output and gives the texture coordinates of the screen quad's corners (BL, BR, TL, TR).
package com.pedro.encoder.input.gl;

public class Sprite {
    private float scaleX = 100f, scaleY = 100f, positionX, positionY;

    public void scale(float percentX, float percentY) {
        scaleX = percentX;
        scaleY = percentY;
    }

    public void translate(float percentX, float percentY) {
        positionX = percentX;
        positionY = percentY;
    }

    /** The overlay spans [position, position + scale] of the output, top-left origin; outside it the coordinates leave 0..1. */
    public float[] getTransformedVertices() {
        float left = -positionX / scaleX, right = (100f - positionX) / scaleX;
        float top = -positionY / scaleY, bottom = (100f - positionY) / scaleY;
        return new float[]{left, bottom, right, bottom, left, top, right, top};
    }
}
