package com.elviza.androidstreamer.streaming

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.SystemClock
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.encoder.utils.gl.GlUtil
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shows two cameras at once: one fills the frame and, per [Layout], the other sits as an inset in
 * the bottom-right corner. The primary camera is the stream's own source (the previous texture);
 * the filter opens the second one itself on its own external texture. Each camera gets its own
 * crop, zoom and mirroring, so the compositor after it places nothing.
 */
class TwoCameraFilterRender(
    private val primary: VideoSource,
    second: VideoSource,
    layout: Layout,
    private val primaryZoom: Float,
    private val primaryMirrored: Boolean,
    private val secondZoom: Float,
    private val secondMirrored: Boolean,
    onError: (String) -> Unit,
) : BaseFilterRender() {
    /** Which camera fills the frame, and whether the other one is shown as an inset. */
    enum class Layout { PRIMARY, PRIMARY_WITH_INSET, SECONDARY, SECONDARY_WITH_INSET }

    private val camera = SecondCamera(second, onError) {}
    /** Read by every draw, so a new layout shows on the next frame without a rebuild. */
    @Volatile private var layout = layout

    fun setLayout(layout: Layout) {
        this.layout = layout
    }

    fun stopSecondCamera() = camera.stop()

    fun showsSecond(): Boolean = layout != Layout.PRIMARY

    fun hasFreshSecondFrame(): Boolean = camera.fresh

    override fun initGlFilter(context: Context) = camera.initGl(width, height, primary.fps)

    override fun drawFilter() {
        camera.latch()
        val layout = layout
        val viewAspect = width.toFloat() / height
        val secondOnTop = layout == Layout.SECONDARY || layout == Layout.SECONDARY_WITH_INSET
        // The full-frame camera first; with an inset it is drawn here and the inset is left bound
        // for the draw call that follows drawFilter.
        bindCamera(0, secondOnTop, viewAspect, -1f, 1f, -1f, 1f)
        if (layout == Layout.PRIMARY_WITH_INSET || layout == Layout.SECONDARY_WITH_INSET) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // A third of the output each way keeps the inset at the output's aspect ratio.
            bindCamera(1, !secondOnTop, viewAspect, INSET_RIGHT - 2f / 3f, INSET_RIGHT, INSET_BOTTOM,
                INSET_BOTTOM + 2f / 3f)
        }
    }

    private fun bindCamera(slot: Int, second: Boolean, targetAspect: Float, left: Float, right: Float, bottom: Float,
                           top: Float) {
        if (second) camera.bindSecond(slot, CameraFrameGeometry.vertices(camera.aspect, targetAspect, left, right,
            bottom, top, secondZoom, secondMirrored))
        else camera.bindPrimary(slot, previousTexId, CameraFrameGeometry.vertices(frameAspect(primary, targetAspect),
            targetAspect, left, right, bottom, top, primaryZoom, primaryMirrored))
    }

    override fun disableResources() = camera.unbind()

    override fun release() = camera.release()

    private companion object {
        /** The inset keeps a margin of 0.05 clip units from the right and bottom edges. */
        const val INSET_RIGHT = 0.95f
        const val INSET_BOTTOM = -0.95f
    }
}

/**
 * The frame aspect ratio a USB or IP camera reports; other sources fill their texture at
 * [fallback].
 */
internal fun frameAspect(source: VideoSource?, fallback: Float): Float =
    (source as? TargetedUvcCameraSource)?.frameAspectRatio ?: (source as? IpCameraVideoSource)?.frameAspectRatio
        ?: fallback

/**
 * The second camera of the two-camera filters and the GL they share: the camera opens on the
 * filter's GL thread into an external texture, and either camera is bound as a cropped quad.
 * Errors reach [onError] once, as a phrase that follows the camera's name.
 */
internal class SecondCamera(
    private val source: VideoSource,
    private val onError: (String) -> Unit,
    private val onFirstFrame: () -> Unit,
) {
    private val lock = Any()
    private var stopped = false
    private var started = false
    private var errorReported = false
    private var texture: SurfaceTexture? = null
    private val textureId = IntArray(1)
    private val frameWaiting = AtomicBoolean()
    @Volatile private var lastFrameAt = 0L
    private var requestedAspect = 16f / 9f
    private val transform = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    private var plain: QuadProgram? = null
    private var external: QuadProgram? = null
    /** One vertex buffer per quad: 4 vertices × 5 floats × 4 bytes. */
    private val quads = Array(2) { ByteBuffer.allocateDirect(80).order(ByteOrder.nativeOrder()).asFloatBuffer() }

    val aspect: Float get() = frameAspect(source, requestedAspect)

    /** A frame arrived within the last 3 s. */
    val fresh: Boolean get() = lastFrameAt > 0 && SystemClock.elapsedRealtime() - lastFrameAt < 3_000

    /** GL thread: builds both programs and the external texture, then starts the camera into it. */
    fun initGl(width: Int, height: Int, fps: Int) {
        plain = QuadProgram(FRAGMENT_2D)
        external = QuadProgram(FRAGMENT_EXTERNAL)
        GLES20.glGenTextures(1, textureId, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0])
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        val surface = SurfaceTexture(textureId[0]).also { texture = it }
        surface.setDefaultBufferSize(width, height)
        surface.setOnFrameAvailableListener {
            frameWaiting.set(true)
            val first = lastFrameAt == 0L
            lastFrameAt = SystemClock.elapsedRealtime()
            if (first) onFirstFrame()
        }
        requestedAspect = width.toFloat() / height
        synchronized(lock) {
            // A camera stopped before the first frame was drawn is never opened.
            if (stopped) return
            runCatching {
                check(source.init(width, height, fps, 0)) { "${width}x$height at $fps fps was refused" }
                source.start(surface)
                started = true
            }.onFailure { fail("could not be opened: ${it.message}") }
        }
    }

    /** GL thread, once per draw: takes the newest camera frame and reports a camera that failed. */
    fun latch() {
        ((source as? TargetedUvcCameraSource)?.failureReason ?: (source as? IpCameraVideoSource)?.failureReason)
            ?.let { fail("stopped: $it") }
        if (frameWaiting.getAndSet(false)) texture?.let {
            it.updateTexImage()
            it.getTransformMatrix(transform)
        }
    }

    fun bindPrimary(slot: Int, textureId: Int, vertices: FloatArray) =
        plain?.bind(GLES20.GL_TEXTURE_2D, textureId, IDENTITY, quad(slot, vertices))

    fun bindSecond(slot: Int, vertices: FloatArray) =
        external?.bind(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId[0], transform, quad(slot, vertices))

    fun unbind() {
        plain?.unbind()
        external?.unbind()
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    }

    /** Stops and releases the camera; later calls do nothing. */
    fun stop() {
        synchronized(lock) {
            if (stopped) return
            stopped = true
            if (!started) return
        }
        runCatching { source.stop() }
        runCatching { source.release() }
    }

    /** GL thread: the camera stops with the filter, then the GL objects go. */
    fun release() {
        stop()
        plain?.release(); plain = null
        external?.release(); external = null
        texture?.release(); texture = null
        if (textureId[0] != 0) GLES20.glDeleteTextures(1, textureId, 0)
        textureId[0] = 0
    }

    private fun fail(message: String) {
        if (errorReported) return
        errorReported = true
        onError(message)
    }

    private fun quad(slot: Int, vertices: FloatArray): FloatBuffer = quads[slot].also {
        (it as Buffer).position(0)
        (it.put(vertices) as Buffer).position(0)
    }

    /** One textured quad program; the texture matrix turns the quad's u, v into the texture's own. */
    private class QuadProgram(fragmentShader: String) {
        private val program = GlUtil.createProgram(VERTEX_SHADER, fragmentShader)
        private val position = GLES20.glGetAttribLocation(program, "aPosition")
        private val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        private val texMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix")
        private val sampler = GLES20.glGetUniformLocation(program, "uTexture")

        fun bind(target: Int, textureId: Int, matrix: FloatArray, vertices: FloatBuffer) {
            GLES20.glUseProgram(program)
            // Five floats per vertex, a 20-byte stride: x, y, z, then u, v from position 3.
            GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 20, vertices)
            GLES20.glEnableVertexAttribArray(position)
            (vertices as Buffer).position(3)
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 20, vertices)
            GLES20.glEnableVertexAttribArray(texCoord)
            (vertices as Buffer).position(0)
            GLES20.glUniformMatrix4fv(texMatrix, 1, false, matrix, 0)
            GLES20.glUniform1i(sampler, 0)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(target, textureId)
        }

        fun unbind() {
            GLES20.glDisableVertexAttribArray(position)
            GLES20.glDisableVertexAttribArray(texCoord)
        }

        fun release() = GLES20.glDeleteProgram(program)
    }

    private companion object {
        val IDENTITY = FloatArray(16).also { Matrix.setIdentityM(it, 0) }

        const val VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
                "attribute vec4 aPosition;\n" +
                "attribute vec4 aTexCoord;\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() { gl_Position = aPosition; vTexCoord = (uTexMatrix * aTexCoord).xy; }\n"

        const val FRAGMENT_2D =
            "precision mediump float;\n" +
                "uniform sampler2D uTexture;\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }\n"

        const val FRAGMENT_EXTERNAL =
            "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float;\n" +
                "uniform samplerExternalOES uTexture;\n" +
                "varying vec2 vTexCoord;\n" +
                "void main() { gl_FragColor = texture2D(uTexture, vTexCoord); }\n"
    }
}
