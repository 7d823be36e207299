/*
 * Builds the final stream frame in one draw: it samples the camera texture from the previous
 * render stage, fits or crops it to the output, applies the picture adjustment, then blends the
 * score overlay and then the logo overlay on top. Producer threads hand bitmaps to the two Layer
 * objects. On the GL thread, drawFilter() first calls each Layer's update() to upload any waiting
 * bitmap, then binds the quad, overlay coordinates, uniforms and three texture units. The span
 * returned by cameraSpan() links the camera aspect ratio and zoom to the coordinates the shader
 * samples. Layers stay closed after discardPending() or release(), so a renderer cannot be reused
 * after teardown.
 */
package com.elviza.androidstreamer.streaming;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.pedro.encoder.input.gl.Sprite;
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;
import com.pedro.encoder.utils.gl.GlUtil;
import com.elviza.androidstreamer.config.PictureAdjustment;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Composites the camera image of the encoded stream with a score overlay and a logo overlay in a
 * single full-screen quad. Under mode CROP the camera is cropped to the output aspect ratio and
 * zoomed; under mode FIT the frame is scaled inside the output and everything outside it is drawn
 * black; under mode NONE the camera texture is sampled unchanged. The camera can be mirrored
 * horizontally in CROP and FIT, and the picture adjustment is applied to the camera pixels.
 */
public final class StreamCompositorFilterRender extends BaseFilterRender {

    /**
     * Passes the clip-space position and three texture-coordinate sets through unchanged: the
     * camera coordinates come from QUAD, and each overlay's coordinates come from its Layer's
     * sprite vertices.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition; attribute vec2 aUv; attribute vec2 aScoreUv; attribute vec2 aLogoUv;\n"
                    + "varying vec2 vUv; varying vec2 vScoreUv; varying vec2 vLogoUv;\n"
                    + "void main() { gl_Position = aPosition; vUv = aUv; vScoreUv = aScoreUv; vLogoUv = aLogoUv; }\n";

    /**
     * Per pixel, the fragment shader maps vUv about the centre by uSpan, optionally mirrors it,
     * and samples the camera or paints black in FIT mode. It then blends the score over that
     * colour by the score's alpha, and the logo over the result, so the logo ends on top.
     * Sharpening subtracts the average of the four neighbours one uTexel away, then contrast
     * pivots about 0.5 and saturation mixes towards luma; the result is clamped to 0..1 and the
     * alpha is kept.
     */
    private static final String FRAGMENT_SHADER =
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\nprecision highp float;\n#else\nprecision mediump float;\n#endif\n"
                    + "uniform sampler2D uCamera; uniform sampler2D uScore; uniform sampler2D uLogo;\n"
                    + "uniform vec2 uSpan; uniform float uMirror; uniform float uFit; uniform float uScoreOn; uniform float uLogoOn;\n"
                    + "uniform float uAdjustOn; uniform float uContrast; uniform float uSaturation; uniform float uSharpen; uniform vec2 uTexel;\n"
                    + "varying vec2 vUv; varying vec2 vScoreUv; varying vec2 vLogoUv;\n"
                    + "vec4 pictureAdjust(sampler2D t, vec2 p, vec4 color) {\n"
                    + "  if (uAdjustOn < 0.5) return color;\n"
                    + "  vec3 c = color.rgb;\n"
                    + "  if (uSharpen > 0.0) {\n"
                    + "    vec3 blur = (texture2D(t, p + vec2(uTexel.x, 0.0)).rgb + texture2D(t, p - vec2(uTexel.x, 0.0)).rgb +\n"
                    + "                 texture2D(t, p + vec2(0.0, uTexel.y)).rgb + texture2D(t, p - vec2(0.0, uTexel.y)).rgb) * 0.25;\n"
                    + "    c += (c - blur) * uSharpen;\n"
                    + "  }\n"
                    + "  c = (c - 0.5) * uContrast + 0.5;\n"
                    + "  float luma = dot(c, vec3(0.299, 0.587, 0.114));\n"
                    + "  c = mix(vec3(luma), c, uSaturation);\n"
                    + "  return vec4(clamp(c, 0.0, 1.0), color.a);\n"
                    + "}\n"
                    + "bool inside(vec2 p) { return p.x >= 0.0 && p.x <= 1.0 && p.y >= 0.0 && p.y <= 1.0; }\n"
                    + "void main() {\n"
                    + "  vec2 p = (vUv - 0.5) * uSpan + 0.5;\n"
                    + "  if (uMirror > 0.5) p.x = 1.0 - p.x;\n"
                    + "  vec4 color = (uFit > 0.5 && !inside(p)) ? vec4(0.0, 0.0, 0.0, 1.0) : pictureAdjust(uCamera, p, texture2D(uCamera, p));\n"
                    + "  if (uScoreOn > 0.5 && inside(vScoreUv)) { vec4 o = texture2D(uScore, vScoreUv); color = mix(color, o, o.a); }\n"
                    + "  if (uLogoOn > 0.5 && inside(vLogoUv)) { vec4 o = texture2D(uLogo, vLogoUv); color = mix(color, o, o.a); }\n"
                    + "  gl_FragColor = color;\n"
                    + "}\n";

    // x, y, z, u, v -- for TRIANGLE_STRIP: bottom-left, bottom-right, top-left, top-right.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
    };

    /**
     * Both overlays are public so producers can submit to them directly; their draw order is fixed
     * by the shader, not by these fields.
     */
    public final Layer score = new Layer();
    public final Layer logo = new Layer();
    private final CameraMode mode;
    private final float zoom;
    private final boolean mirrored;
    /**
     * drawFilter reads the frame aspect ratio from ipSource when both sources are set; when
     * neither is set, the camera is assumed to match the output.
     */
    private final TargetedUvcCameraSource usbSource;
    private final IpCameraVideoSource ipSource;
    private final PictureAdjustment adjustment;

    /**
     * Holds interleaved xyz+uv floats for each vertex, a stride of 5 floats; drawFilter
     * repositions the buffer before each attribute pointer so that both attributes read from it.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * Float.BYTES)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    /**
     * Zero means no program exists, which lets release() run more than once without deleting
     * twice.
     */
    private int program = 0;
    private int aPosition;
    private int aUv;
    private int aScoreUv;
    private int aLogoUv;
    private int uCamera;
    private int uScore;
    private int uLogo;
    private int uSpan;
    private int uMirror;
    private int uFit;
    private int uScoreOn;
    private int uLogoOn;
    private PictureAdjustShader.Locations adjustLocations;

    public StreamCompositorFilterRender(CameraMode mode, float zoom, boolean mirrored,
                                        TargetedUvcCameraSource usbSource, IpCameraVideoSource ipSource,
                                        PictureAdjustment adjustment) {
        this.adjustment = adjustment;
        this.mode = mode;
        this.zoom = zoom;
        this.mirrored = mirrored;
        this.usbSource = usbSource;
        this.ipSource = ipSource;
    }

    public CameraMode getMode() {
        return mode;
    }

    /**
     * The span {x, y} of the camera texture sampled across the output quad for the given mode;
     * {1, 1} (the whole texture) under NONE. An unusable output ratio falls back to 16:9, an
     * unusable source ratio to the output ratio, and the zoom is clamped to 1..3 (1 if not finite).
     */
    static float[] cameraSpan(CameraMode mode, float sourceAspectRatio, float outputAspectRatio, float zoomLevel) {
        // Ratios that are zero, negative, NaN or infinite are replaced, so a zero output height
        // (which gives an infinite or NaN ratio) still produces a finite span.
        float safeOutputAspect = outputAspectRatio > 0f && Float.isFinite(outputAspectRatio)
                ? outputAspectRatio
                : 1.7777778f;
        float safeSourceAspect = sourceAspectRatio > 0f && Float.isFinite(sourceAspectRatio)
                ? sourceAspectRatio
                : safeOutputAspect;
        float clampedZoom;
        if (Float.isFinite(zoomLevel)) {
            // For example, a zoom of 5 becomes 3, 0.5 becomes 1, and NaN falls to the else branch
            // as 1.
            clampedZoom = Math.max(1f, Math.min(3f, zoomLevel));
        } else {
            clampedZoom = 1f;
        }
        switch (mode) {
            // Example: a 4:3 source (1.333) on 16:9 output (1.778) at zoom 1 gives {min(1, 1.333),
            // min(1, 0.75)} = {1, 0.75}, so the shader samples y from 0.125 to 0.875. At zoom 2
            // the span is {0.5, 0.375}.
            case CROP:
                // Crop the long side of the source to the output ratio, then zoom into the crop.
                return new float[]{
                        Math.min(1f, safeOutputAspect / safeSourceAspect) / clampedZoom,
                        Math.min(1f, safeSourceAspect / safeOutputAspect) / clampedZoom
                };
            case FIT:
                // Invert the IP camera scale factors into the sampled span.
                float[] ip = IpCameraGeometryKt.ipCameraScale(safeSourceAspect, safeOutputAspect, clampedZoom);
                // The shader multiplies the centred coordinate by the span, so dividing by the
                // scale turns an image shrink into a wider sample range; any span above 1 takes p
                // outside 0..1, where the FIT branch paints black.
                return new float[]{1f / ip[0], 1f / ip[1]};
            case NONE:
            default:
                // NONE ignores both aspect ratios and the zoom.
                return new float[]{1f, 1f};
        }
    }

    @Override
    protected void initGlFilter(Context context) {
        // Uniform and attribute locations are looked up once here; drawFilter and disableResources
        // depend on this having run on the same GL context.
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aUv = GLES20.glGetAttribLocation(program, "aUv");
        aScoreUv = GLES20.glGetAttribLocation(program, "aScoreUv");
        aLogoUv = GLES20.glGetAttribLocation(program, "aLogoUv");
        uCamera = GLES20.glGetUniformLocation(program, "uCamera");
        uScore = GLES20.glGetUniformLocation(program, "uScore");
        uLogo = GLES20.glGetUniformLocation(program, "uLogo");
        uSpan = GLES20.glGetUniformLocation(program, "uSpan");
        uMirror = GLES20.glGetUniformLocation(program, "uMirror");
        uFit = GLES20.glGetUniformLocation(program, "uFit");
        uScoreOn = GLES20.glGetUniformLocation(program, "uScoreOn");
        uLogoOn = GLES20.glGetUniformLocation(program, "uLogoOn");
        adjustLocations = new PictureAdjustShader.Locations(program);
    }

    @Override
    protected void drawFilter() {
        // Upload pending overlay bitmaps before drawing.
        score.update();
        logo.update();
        // The output aspect ratio comes from the filter's size; a zero height gives a non-finite
        // value, which cameraSpan replaces with 16:9.
        float outAspect = (float) getWidth() / (float) getHeight();
        float srcAspect;
        if (ipSource != null) {
            srcAspect = ipSource.getFrameAspectRatio();
        } else if (usbSource != null) {
            srcAspect = usbSource.getFrameAspectRatio();
        } else {
            srcAspect = outAspect;
        }
        float[] span = cameraSpan(mode, srcAspect, outAspect, zoom);

        GLES20.glUseProgram(program);
        quad.position(0);
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 5 * Float.BYTES, quad);
        GLES20.glEnableVertexAttribArray(aPosition);
        // Offset 3 skips x, y, z, so aUv reads the u, v pair of each vertex with the same 5-float
        // stride.
        quad.position(3);
        GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 5 * Float.BYTES, quad);
        GLES20.glEnableVertexAttribArray(aUv);

        // Each overlay buffer holds 4 vertices of 2 floats, tightly packed, so its stride is 2
        // floats; position 0 is reset because update() may have written it.
        score.coords.position(0);
        GLES20.glVertexAttribPointer(aScoreUv, 2, GLES20.GL_FLOAT, false, 2 * Float.BYTES, score.coords);
        GLES20.glEnableVertexAttribArray(aScoreUv);
        logo.coords.position(0);
        GLES20.glVertexAttribPointer(aLogoUv, 2, GLES20.GL_FLOAT, false, 2 * Float.BYTES, logo.coords);
        GLES20.glEnableVertexAttribArray(aLogoUv);

        GLES20.glUniform2f(uSpan, span[0], span[1]);
        // Mirroring applies only in CROP and FIT; under NONE the texture is sampled exactly as
        // received.
        GLES20.glUniform1f(uMirror, mode != CameraMode.NONE && mirrored ? 1f : 0f);
        GLES20.glUniform1f(uFit, mode == CameraMode.FIT ? 1f : 0f);
        // A layer is visible only after a successful upload, so an overlay whose texture id is
        // still 0 is never sampled.
        GLES20.glUniform1f(uScoreOn, score.visible ? 1f : 0f);
        GLES20.glUniform1f(uLogoOn, logo.visible ? 1f : 0f);
        // PictureAdjustShader.Locations supplies the adjustment and texel-size uniforms from the
        // output width and height.
        adjustLocations.set(adjustment, getWidth(), getHeight());

        // Sampler units 0, 1 and 2 match the active-texture calls that follow for camera, score
        // and logo.
        GLES20.glUniform1i(uCamera, 0);
        // previousTexId is the camera texture produced by the previous render stage.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexId);
        GLES20.glUniform1i(uScore, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, score.texture[0]);
        GLES20.glUniform1i(uLogo, 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, logo.texture[0]);
    }

    @Override
    protected void disableResources() {
        // Undoes drawFilter's state in reverse unit order, ending with unit 0 active.
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aUv);
        GLES20.glDisableVertexAttribArray(aScoreUv);
        GLES20.glDisableVertexAttribArray(aLogoUv);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Closes both layers and hands back any bitmaps that were submitted but not yet uploaded.
     */
    public void discardPending() {
        // Nothing in this class reopens a layer, so after this call every later submit is handed
        // straight back.
        score.discard();
        logo.discard();
    }

    /**
     * GL thread -- deletes the overlay textures and the program.
     */
    @Override
    public void release() {
        // Layer.release() also closes each layer, so release implies discardPending.
        score.release();
        logo.release();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * The mode is fixed for each renderer instance because the field holding it is final.
     */
    public enum CameraMode {
        /** Camera texture sampled unchanged. */
        NONE,
        /** Source cropped to the output aspect ratio, zoomed 1-3x. */
        CROP,
        /** Frame scaled inside the output with black outside it. */
        FIT
    }

    /**
     * One overlay: a latest-wins hand-over between the submitting thread (submit / hide) and the
     * GL thread (update / release). Every bitmap handed in is given back to its producer, or
     * recycled when no return is set, once it has been uploaded or superseded.
     */
    public static final class Layer {
        /**
         * A one-element array suits the GL generate and delete calls; a value of 0 or below means
         * no texture exists yet.
         */
        private final int[] texture = {0};
        private final Sprite sprite = new Sprite();
        /**
         * Holds the sprite's four vertices as u, v pairs that feed the overlay attribute; it is
         * rewritten on each upload.
         */
        private final FloatBuffer coords = ByteBuffer.allocateDirect(4 * 2 * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(sprite.getTransformedVertices());
        /**
         * Only the newest bitmap is kept; an older one is handed back in submit().
         */
        private Bitmap pending;
        private BitmapReturn pendingReturn;
        private int x;
        private int y;
        private int outputWidth;
        private int outputHeight;
        /**
         * The size of the texture currently uploaded; it decides between reallocating and updating
         * in place, and release() resets it to 0 so the next upload reallocates.
         */
        private int width;
        private int height;
        private boolean closed;
        private boolean visible;
        /**
         * volatile because hasUploadFailure() reads it without taking the monitor.
         */
        private volatile boolean uploadFailed;
        // A hide is deferred and applied at the next update().
        private boolean hideRequested;

        Layer() {
            // put() leaves the position at the end, so it is reset to let GL read from the first
            // vertex.
            coords.position(0);
        }

        /**
         * Takes ownership of the bitmap. A bitmap still pending is given back first; on a closed
         * layer the new bitmap is given back at once.
         */
        public synchronized void submit(Bitmap bitmap, int offsetX, int offsetY,
                                        int frameWidth, int frameHeight,
                                        BitmapReturn producerReturn) {
            // A closed layer keeps nothing, so the bitmap goes straight back to its producer or is
            // recycled.
            if (closed) {
                give(bitmap, producerReturn);
                return;
            }
            // Latest wins: a bitmap that was never uploaded is handed back before it is replaced.
            if (pending != null) {
                give(pending, pendingReturn);
            }
            pending = bitmap;
            pendingReturn = producerReturn;
            x = offsetX;
            y = offsetY;
            outputWidth = frameWidth;
            outputHeight = frameHeight;
            // A new bitmap cancels a hide that was not applied yet.
            hideRequested = false;
        }

        /** Gives back any pending bitmap; the layer is hidden at the next update(). */
        public synchronized void hide() {
            // Clearing the pending bitmap here stops the next update() from making the layer
            // visible again.
            if (pending != null) {
                give(pending, pendingReturn);
                pending = null;
                pendingReturn = null;
            }
            hideRequested = true;
        }

        /**
         * True when the last upload attempt failed (the bitmap was given back without being shown);
         * cleared by the next successful upload.
         */
        public boolean hasUploadFailure() {
            return uploadFailed;
        }

        /** Closes the layer and gives back any pending bitmap; later submits are given back at once. */
        synchronized void discard() {
            closed = true;
            if (pending != null) {
                give(pending, pendingReturn);
                pending = null;
                pendingReturn = null;
            }
        }

        /** GL thread -- uploads the pending bitmap (if any); call before the drawing GL commands. */
        synchronized void update() {
            // submit() clears hideRequested and hide() clears pending, so at most one of a hide or
            // an upload is acted on per update, whichever came last.
            if (hideRequested) {
                visible = false;
                hideRequested = false;
            }
            Bitmap bitmap = pending;
            BitmapReturn sender = pendingReturn;
            // With nothing pending, the current texture and visibility are kept as they are.
            if (bitmap == null) {
                return;
            }
            // The fields are cleared before the upload, so a bitmap that fails is not retried on
            // the next frame.
            pending = null;
            pendingReturn = null;
            try {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                if (texture[0] <= 0) {
                    GlUtil.createTextures(1, texture, 0);
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
                // The first upload always takes this branch because width and height start at 0.
                if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
                    // New size: allocate the texture storage.
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                    width = bitmap.getWidth();
                    height = bitmap.getHeight();
                } else {
                    // Same size: replace the contents in place.
                    GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
                }
                // Sprite geometry in percent of the output frame.
                sprite.scale((width * 100f) / outputWidth, (height * 100f) / outputHeight);
                sprite.translate((Math.max(0, x) * 100f) / outputWidth, (Math.max(0, y) * 100f) / outputHeight);
                coords.position(0);
                coords.put(sprite.getTransformedVertices());
                coords.position(0);
                // visible only becomes true here, after a complete upload.
                visible = true;
                uploadFailed = false;
            } catch (RuntimeException e) {
                // The bitmap is consumed but not shown.
                uploadFailed = true;
            } finally {
                // The bitmap is always handed back once the upload has been attempted, whether or
                // not it succeeded.
                give(bitmap, sender);
            }
        }

        /**
         * GL thread -- closes the layer and deletes the uploaded texture.
         */
        void release() {
            // Closing first hands back any pending bitmap before the GL texture is deleted.
            discard();
            if (texture[0] > 0) {
                GLES20.glDeleteTextures(1, texture, 0);
            }
            texture[0] = 0;
            width = 0;
            height = 0;
            visible = false;
        }

        /** Hands the bitmap to the producer's return when present, otherwise recycles it. */
        private static void give(Bitmap bitmap, BitmapReturn producerReturn) {
            // With no producer return the layer owns the bitmap and recycles it; either way the
            // caller must not use the bitmap afterwards.
            if (producerReturn != null) {
                producerReturn.returned(bitmap);
            } else {
                bitmap.recycle();
            }
        }
    }

    public interface BitmapReturn {
        /** Called with the layer's monitor held when the layer is done with a bitmap. */
        void returned(Bitmap bitmap);
    }
}
