package com.elviza.androidstreamer.streaming

import android.content.Context
import android.opengl.GLES20
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.input.sources.video.VideoSource

/**
 * The darts view: the stream's own camera and a second camera side by side, each filling half of
 * the frame with its own crop, zoom and mirroring. The filter opens the second camera itself.
 */
class DualCameraSplitFilterRender(
    second: VideoSource,
    private val primaryUsb: TargetedUvcCameraSource?,
    private val secondCameraOnLeft: Boolean,
    private val primaryZoom: Float,
    private val secondaryZoom: Float,
    private val primaryMirrored: Boolean,
    private val secondaryMirrored: Boolean,
    listener: Listener?,
) : BaseFilterRender() {
    interface Listener {
        /** The second camera delivered its first frame. */
        fun onSecondCameraFrameAvailable()
        fun onSecondCameraError(message: String)
    }

    private val camera = SecondCamera(second, { listener?.onSecondCameraError("Second camera $it") }) {
        listener?.onSecondCameraFrameAvailable()
    }

    fun stopSecondCamera() = camera.stop()

    fun hasFreshSecondCameraFrame(): Boolean = camera.fresh

    /** Dual mode always streams at 30 fps: only a single USB camera gets 60. */
    override fun initGlFilter(context: Context) = camera.initGl(width, height, 30)

    override fun drawFilter() {
        camera.latch()
        val halfAspect = width.toFloat() / height / 2f
        // The primary half is drawn here; the second camera's half stays bound for the draw call
        // that follows drawFilter.
        val primaryLeft = if (secondCameraOnLeft) 0f else -1f
        camera.bindPrimary(0, previousTexId, CameraFrameGeometry.vertices(frameAspect(primaryUsb, width.toFloat() / height),
            halfAspect, primaryLeft, primaryLeft + 1f, -1f, 1f, primaryZoom, primaryMirrored))
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        val secondLeft = if (secondCameraOnLeft) -1f else 0f
        camera.bindSecond(1, CameraFrameGeometry.vertices(camera.aspect, halfAspect, secondLeft, secondLeft + 1f,
            -1f, 1f, secondaryZoom, secondaryMirrored))
    }

    override fun disableResources() = camera.unbind()

    override fun release() = camera.release()
}
