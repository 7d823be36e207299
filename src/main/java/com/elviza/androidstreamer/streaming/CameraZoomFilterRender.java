/*
 * Prepares each frame of the pedro encoder's filter chain to sample the previous filter's texture
 * through a quad whose positions and texture coordinates come from CameraFrameGeometry.vertices,
 * giving zoom, optional mirroring and aspect fitting. initGlFilter compiles a pass-through shader
 * pair, looks up its handles and builds the geometry. drawFilter refreshes the geometry, binds the
 * interleaved attributes and the previous texture on unit 0, and disableResources undoes the
 * attribute and texture state. With a TargetedUvcCameraSource its frame aspect ratio drives the
 * fit; without one, frame and view aspects are equal. The vertex data is recomputed only when that
 * aspect changes.
 */
package com.elviza.androidstreamer.streaming;

import android.content.Context;
import android.opengl.GLES20;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class CameraZoomFilterRender extends BaseFilterRender {
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() { gl_Position = aPosition; vTexCoord = aTexCoord; }\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "uniform sampler2D uTexture;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }\n";

    /**
     * Kept within 1 to 3 by the constructor.
     */
    private final float zoom;
    private final boolean mirrored;
    private final TargetedUvcCameraSource usbSource;
    /**
     * -1 marks GL objects that do not exist yet.
     */
    private int program = -1;
    private int positionHandle = -1;
    private int texCoordHandle = -1;
    private int textureHandle = -1;
    private FloatBuffer vertices;
    /**
     * Aspect last written into vertices, compared exactly with the current one to skip rebuilding.
     */
    private float appliedAspect = -1f;

    public CameraZoomFilterRender(float zoom) {
        this(zoom, false);
    }

    public CameraZoomFilterRender(float zoom, boolean mirrored) {
        this(zoom, mirrored, null);
    }

    public CameraZoomFilterRender(float zoom, boolean mirrored, TargetedUvcCameraSource usbSource) {
        // Clamps zoom, so 0.5 becomes 1 and 4 becomes 3.
        this.zoom = Math.max(1f, Math.min(3f, zoom));
        this.mirrored = mirrored;
        this.usbSource = usbSource;
    }

    @Override
    protected void initGlFilter(Context context) {
        program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
        // Building geometry here makes vertices non-null before the first draw.
        updateGeometry();
    }

    @Override
    protected void drawFilter() {
        // Checked every frame because a USB source's frame aspect may change after init; an
        // unchanged aspect returns at once.
        updateGeometry();
        GLES20.glUseProgram(program);
        ((Buffer) vertices).position(0);
        // Each vertex is five floats, three for position and two for texture coordinates, so the
        // stride is 20 bytes and offset 3 starts the coordinates.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        ((Buffer) vertices).position(3);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 20, vertices);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        // The sampler reads unit 0, the same unit activated and bound to the previous texture
        // next.
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexId);
    }

    @Override
    protected void disableResources() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    public void release() {
        // Resetting to -1 keeps a repeated release from deleting the name twice.
        if (program != -1) GLES20.glDeleteProgram(program);
        program = -1;
    }

    private void updateGeometry() {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float viewAspect = viewWidth / viewHeight;
        // Without a USB source the frame is treated as matching the view, leaving only zoom and
        // mirroring.
        float frameAspect = usbSource == null ? viewAspect : usbSource.getFrameAspectRatio();
        if (vertices != null && appliedAspect == frameAspect) return;

        float[] data = CameraFrameGeometry.vertices(frameAspect, viewAspect, -1f, 1f, zoom, mirrored);
        // The buffer is allocated once from the first array's length and refilled in place, so
        // each later vertices call must return the same number of floats.
        if (vertices == null) {
            // GL reads the floats directly from native memory, hence a direct buffer in native
            // byte order.
            vertices = ByteBuffer.allocateDirect(data.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        ((Buffer) vertices).position(0);
        ((Buffer) vertices.put(data)).position(0);
        appliedAspect = frameAspect;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Deleting attached shaders only flags them; they are freed together with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // On link failure the program is deleted and the info log is carried in the exception.
        if (linked[0] == 0) {
            String error = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new IllegalStateException("Could not link camera zoom filter: " + error);
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed compile frees the shader and throws with the compiler log.
        if (compiled[0] == 0) {
            String error = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("Could not compile camera zoom filter: " + error);
        }
        return shader;
    }
}
