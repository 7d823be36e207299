// Stand-in for RootEncoder's BaseFilterRender: a filter stage with its own framebuffer; draw binds it, lets the subclass bind its program, draws the quad and unbinds.
package com.pedro.encoder.input.gl.render.filters;

import android.content.Context;
import android.opengl.GLES20;

import com.pedro.encoder.utils.gl.GlUtil;

public abstract class BaseFilterRender {
    /** The previous stage's output texture, set before each draw. */
    protected int previousTexId;
    private int width, height;
    private final int[] frameBuffer = new int[1];
    private final int[] texture = new int[1];

    public void initGl(int width, int height, Context context) {
        this.width = width;
        this.height = height;
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GlUtil.createTextures(1, texture, 0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        initGlFilter(context);
    }

    public void draw() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, width, height);
        drawFilter();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        disableResources();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void setPreviousTexId(int previousTexId) {
        this.previousTexId = previousTexId;
    }

    public int getTexId() {
        return texture[0];
    }

    protected int getWidth() {
        return width;
    }

    protected int getHeight() {
        return height;
    }

    protected abstract void initGlFilter(Context context);

    protected abstract void drawFilter();

    protected abstract void disableResources();

    public abstract void release();
}
