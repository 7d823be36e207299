// Stand-in for RootEncoder's FpsListener: counts encoded video frames and reports them once a second.
package com.pedro.library.util;

public class FpsListener {
    private volatile Callback callback;
    private int frames;
    private long since = System.nanoTime();

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void calculateFps() {
        frames++;
        if (System.nanoTime() - since >= 1_000_000_000L) {
            Callback current = callback;
            if (current != null) current.onFps(frames);
            frames = 0;
            since = System.nanoTime();
        }
    }

    public interface Callback {
        void onFps(int fps);
    }
}
