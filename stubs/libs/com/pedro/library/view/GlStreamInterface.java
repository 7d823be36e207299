// Stand-in for RootEncoder's GL renderer: keeps the filter chain, gives sources a SurfaceTexture and, per frame, draws the filters in order (GLES20 calls are no-ops under Robolectric) and posts the frame to the preview when the camera gave a new one.
package com.pedro.library.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlStreamInterface {
    private final Context context;
    private final List<BaseFilterRender> filters = new ArrayList<>();
    /** Filters taken out of the chain; the drawing thread releases them before its next frame. */
    private final List<BaseFilterRender> dropped = new ArrayList<>();
    /** Filters whose initGl has run; touched by the drawing thread only, and by release once it stopped. */
    private final Set<BaseFilterRender> initialized = Collections.newSetFromMap(new IdentityHashMap<>());
    private volatile RenderErrorCallback renderErrorCallback;
    private SurfaceTexture surfaceTexture;
    private int cameraTexId;
    private final AtomicBoolean cameraFrame = new AtomicBoolean();
    private Surface preview;

    public GlStreamInterface(Context context) {
        this.context = context;
    }

    public synchronized void addFilter(BaseFilterRender baseFilterRender) {
        filters.add(baseFilterRender);
    }

    public synchronized void clearFilters() {
        dropped.addAll(filters);
        filters.clear();
    }

    public void setRenderErrorCallback(RenderErrorCallback callback) {
        renderErrorCallback = callback;
    }

    public synchronized SurfaceTexture getSurfaceTexture() {
        if (surfaceTexture == null) {
            int[] texture = new int[1];
            GLES20.glGenTextures(1, texture, 0);
            cameraTexId = texture[0];
            surfaceTexture = new SurfaceTexture(cameraTexId);
            surfaceTexture.setOnFrameAvailableListener(frame -> cameraFrame.set(true));
        }
        return surfaceTexture;
    }

    /** Draws one frame through the chain; the first filter reads the camera texture, each next one the previous output. */
    public void draw(int width, int height) {
        List<BaseFilterRender> chain;
        List<BaseFilterRender> gone;
        int texId;
        synchronized (this) {
            chain = new ArrayList<>(filters);
            gone = new ArrayList<>(dropped);
            dropped.clear();
            texId = cameraTexId;
        }
        try {
            for (BaseFilterRender filter : gone) {
                initialized.remove(filter);
                filter.release();
            }
            for (BaseFilterRender filter : chain) {
                if (initialized.add(filter)) filter.initGl(width, height, context);
                filter.setPreviousTexId(texId);
                filter.draw();
                texId = filter.getTexId();
            }
            showFrame();
        } catch (RuntimeException e) {
            RenderErrorCallback callback = renderErrorCallback;
            if (callback != null) callback.onRenderError(e);
        }
    }

    /** The frames drawn from now on show on [surface]. */
    public synchronized void attachPreview(Surface surface) {
        deAttachPreview();
        preview = surface;
    }

    public synchronized void deAttachPreview() {
        if (preview != null) preview.release();
        preview = null;
    }

    /** Posts the drawn frame to the preview when the camera gave a new one since the last. */
    private synchronized void showFrame() {
        if (cameraFrame.getAndSet(false) && preview != null) preview.unlockCanvasAndPost(preview.lockCanvas(null));
    }

    /** Call once nothing draws any more: releases every filter and the SurfaceTexture. */
    public void release() {
        List<BaseFilterRender> all;
        synchronized (this) {
            all = new ArrayList<>(dropped);
            all.addAll(filters);
            dropped.clear();
            filters.clear();
            if (surfaceTexture != null) surfaceTexture.release();
            surfaceTexture = null;
            deAttachPreview();
        }
        initialized.clear();
        for (BaseFilterRender filter : all) filter.release();
    }
}
