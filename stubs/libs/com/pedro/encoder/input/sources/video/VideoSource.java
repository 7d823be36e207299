// Stand-in for RootEncoder's VideoSource: init keeps the requested size and fps and asks the subclass to create; start hands it the renderer's SurfaceTexture.
package com.pedro.encoder.input.sources.video;

import android.graphics.SurfaceTexture;

import com.pedro.encoder.input.sources.OrientationConfig;

public abstract class VideoSource {
    private int width, height, fps;
    private SurfaceTexture surfaceTexture;

    public boolean init(int width, int height, int fps, int rotation) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        return create(width, height, fps, rotation);
    }

    protected abstract boolean create(int width, int height, int fps, int rotation);

    public abstract void start(SurfaceTexture surfaceTexture);

    public abstract void stop();

    public abstract void release();

    public abstract boolean isRunning();

    public OrientationConfig getOrientationConfig() {
        return new OrientationConfig();
    }

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }
}
