// Stand-in for RootEncoder's CameraUvcSource: an untargeted USB camera with no device behind it; start delivers no frames.
package com.pedro.extrasources

import android.graphics.SurfaceTexture
import com.pedro.encoder.input.sources.video.VideoSource

class CameraUvcSource : VideoSource() {
    private var running = false

    override fun create(width: Int, height: Int, fps: Int, rotation: Int) = width > 0 && height > 0 && fps > 0
    override fun start(surfaceTexture: SurfaceTexture) { setSurfaceTexture(surfaceTexture); running = true }
    override fun stop() { running = false }
    override fun release() = stop()
    override fun isRunning() = running
}
