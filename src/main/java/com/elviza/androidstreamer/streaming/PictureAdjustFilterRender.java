/*
 * Draws a quad that fills the whole viewport, sampling the previous filter's texture through the
 * shared picture-adjust shader function. initGlFilter compiles the program and caches its
 * attribute and uniform locations. drawFilter then runs once per frame: it binds the interleaved
 * quad, uploads the current adjustment and texel size, and binds previousTexId on texture unit 0.
 * disableResources clears those bindings again. release deletes the program and resets the handle
 * to 0, so a second call does nothing.
 */
package com.elviza.androidstreamer.streaming;

import android.content.Context;
import android.opengl.GLES20;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import com.pedro.encoder.utils.gl.GlUtil;
import com.elviza.androidstreamer.config.PictureAdjustment;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Applies one sharpen + contrast + saturation pass to the previous filter's texture.
 * The shader passes colors through unchanged when the adjustment is neutral.
 */
public final class PictureAdjustFilterRender extends BaseFilterRender {

    /**
     * The unadjusted sample at vUv becomes the input colour, and the sharpen step reads neighbours
     * from the same sampler, which is bound to unit 0 in drawFilter.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D uCamera;\n"
                    + PictureAdjustShader.UNIFORMS
                    + "varying vec2 vUv;\n"
                    + PictureAdjustShader.FUNCTION
                    + "void main() { gl_FragColor = pictureAdjust(uCamera, vUv, texture2D(uCamera, vUv)); }\n";

    /**
     * Positions are passed through unchanged, so the ±1 quad covers the viewport with no
     * transform.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition; attribute vec2 aUv; varying vec2 vUv;\n"
                    + "void main() { gl_Position = aPosition; vUv = aUv; }\n";

    // Attribute order is [position(3f)][uv(2f)], 5 floats = 20-byte stride.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f
    };
    /**
     * Because the field is volatile, a value written by setAdjustment on another thread is seen by
     * the next drawFilter. A null value renders as neutral, because Locations.set treats null as
     * inactive.
     */
    private volatile PictureAdjustment adjustment;
    private final FloatBuffer quad;
    private int program = 0;
    private int aPosition, aUv, uCamera;
    private PictureAdjustShader.Locations locations;

    public PictureAdjustFilterRender(PictureAdjustment adjustment) {
        // The buffer is direct and in native order because GL reads client-side vertex arrays from
        // it. put leaves the position at the end, which is why drawFilter sets the position before
        // each pointer call.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
        this.adjustment = adjustment;
    }

    public void setAdjustment(PictureAdjustment adjustment) {
        this.adjustment = adjustment;
    }

    @Override
    protected void initGlFilter(Context context) {
        // Attribute and uniform locations can only be queried once the program is linked, so they
        // are fetched right after it is created.
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aUv = GLES20.glGetAttribLocation(program, "aUv");
        uCamera = GLES20.glGetUniformLocation(program, "uCamera");
        locations = new PictureAdjustShader.Locations(program);
    }

    @Override
    protected void drawFilter() {
        GLES20.glUseProgram(program);

        ((Buffer) quad).position(0);
        // glVertexAttribPointer reads from the buffer's current position, so position 0 selects
        // x,y,z and position 3 selects u,v, with each vertex 5 floats (20 bytes) apart.
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 5 * 4, quad);
        GLES20.glEnableVertexAttribArray(aPosition);
        ((Buffer) quad).position(3);
        GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 5 * 4, quad);
        GLES20.glEnableVertexAttribArray(aUv);

        // The texel size comes from the filter's output size; for example, 1280x720 gives
        // neighbour steps of 1/1280 and 1/720.
        locations.set(adjustment, getWidth(), getHeight());

        // The sampler index 0 must match the texture unit activated on the next line.
        GLES20.glUniform1i(uCamera, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexId);
    }

    @Override
    protected void disableResources() {
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aUv);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        program = 0;
    }
}
