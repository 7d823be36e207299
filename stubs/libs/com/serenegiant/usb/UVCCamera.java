// Stand-in for the UVC library's UVCCamera: a generic USB webcam with three MJPEG modes, delivering frames (also onto its preview display).
package com.serenegiant.usb;

import android.os.Build;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

/**
 * After open() and setPreviewSize(), startPreview() runs a thread that delivers frames to the frame callback at
 * the mode's rate: RGBX pixels (pixel format 6) or small H.264 access units with start codes (pixel format 8).
 */
public class UVCCamera {
    private static final int FRAME_FORMAT_MJPEG = 7;
    private static final int PIXEL_FORMAT_RGBX = 6;
    private static final int PIXEL_FORMAT_H264 = 8;
    private static final int UVC_QUIRK_FIX_BANDWIDTH = 0x80;
    private static final int UVC_ERROR_NO_DEVICE = -4;
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x28, (byte) 0xDA, 0x01, (byte) 0xE0};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final byte[] IDR_SLICE = {0x65, (byte) 0x88, (byte) 0x84, 0x21, (byte) 0xA0};
    private static final byte[] SLICE = {0x41, (byte) 0x9A, 0x21, 0x6C};

    private USBMonitor.UsbControlBlock ctrlBlock;
    private Size previewSize;
    private volatile Surface previewDisplay;
    private volatile IFrameCallback frameCallback;
    private volatile int pixelFormat = PIXEL_FORMAT_RGBX;
    private Thread previewThread;

    /**
     * The parameters, quirks included, are ignored here, whereas the real camera passes them on
     * when it opens the device.
     */
    public UVCCamera(UVCParam param) {}

    /** The bandwidth quirk on MediaTek chips, none elsewhere. */
    public static int getRecommendedPlatformQuirks() {
        return Build.HARDWARE.toLowerCase(Locale.ROOT).startsWith("mt") ? UVC_QUIRK_FIX_BANDWIDTH : 0;
    }

    /** 0 on success, a negative error code when the device is closed. */
    public synchronized int open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || ctrlBlock.closed) return UVC_ERROR_NO_DEVICE;
        this.ctrlBlock = ctrlBlock;
        return 0;
    }

    public synchronized List<Size> getSupportedSizeList() {
        if (ctrlBlock == null) return null;
        // The same three modes are returned whatever device is open, whereas the real camera reads
        // its modes from the device's descriptors.
        return List.of(
                new Size(FRAME_FORMAT_MJPEG, 640, 480, 30, List.of(30, 60)),
                new Size(FRAME_FORMAT_MJPEG, 1280, 720, 30, List.of(30)),
                new Size(FRAME_FORMAT_MJPEG, 1920, 1080, 30, List.of(30)));
    }

    /** Accepts one of the supported modes at one of its frame rates; anything else throws. */
    public synchronized void setPreviewSize(Size size) {
        List<Size> modes = getSupportedSizeList();
        if (modes == null) throw new IllegalStateException("Camera not open");
        for (Size mode : modes) {
            if (mode.type == size.type && mode.width == size.width && mode.height == size.height
                    && mode.fpsList.contains(size.fps)) {
                previewSize = new Size(size.type, size.width, size.height, size.fps, List.of(size.fps));
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported preview mode " + size.width + "x" + size.height
                + " type " + size.type + " at " + size.fps + " fps");
    }

    public synchronized Size getPreviewSize() {
        return previewSize;
    }

    public synchronized UVCControl getControl() {
        return ctrlBlock == null ? null : ctrlBlock.control;
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        if (pixelFormat != PIXEL_FORMAT_RGBX && pixelFormat != PIXEL_FORMAT_H264) {
            throw new IllegalArgumentException("Unsupported pixel format " + pixelFormat);
        }
        this.pixelFormat = pixelFormat;
        this.frameCallback = callback;
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        previewDisplay = surface;
    }

    public synchronized void startPreview() {
        if (ctrlBlock == null || previewSize == null) throw new IllegalStateException("No open camera or preview size");
        if (previewThread != null) return;
        Size mode = previewSize;
        previewThread = new Thread(() -> deliverFrames(mode), "UVCPreview");
        previewThread.setDaemon(true);
        previewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = previewThread;
            previewThread = null;
        }
        if (thread == null) return;
        thread.interrupt();
        if (thread != Thread.currentThread()) {
            try {
                thread.join(1_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void destroy(boolean isSilent) {
        stopPreview();
        synchronized (this) {
            frameCallback = null;
            previewDisplay = null;
            previewSize = null;
            ctrlBlock = null;
        }
    }

    private void deliverFrames(Size mode) {
        long interval = 1_000_000_000L / mode.fps;
        long next = System.nanoTime();
        ByteBuffer rgbx = null;
        for (long frame = 0; !Thread.currentThread().isInterrupted(); frame++) {
            IFrameCallback callback = frameCallback;
            if (callback != null) {
                if (pixelFormat == PIXEL_FORMAT_H264) {
                    callback.onFrame(ByteBuffer.wrap(accessUnit(frame % mode.fps == 0)));
                } else {
                    // The buffer is never filled with a picture and the same buffer is handed over
                    // for every frame, whereas the real camera delivers image data from the
                    // device.
                    if (rgbx == null) rgbx = ByteBuffer.allocateDirect(mode.width * mode.height * 4);
                    rgbx.clear();
                    callback.onFrame(rgbx);
                }
            }
            Surface display = previewDisplay;
            // Nothing is drawn on the locked canvas before it is posted, whereas the real camera
            // renders its preview onto this surface.
            if (display != null && display.isValid()) display.unlockCanvasAndPost(display.lockCanvas(null));
            next += interval;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** One access unit: SPS, PPS and an IDR slice for a key frame (one a second), else one slice. */
    private static byte[] accessUnit(boolean key) {
        byte[][] units = key ? new byte[][] {SPS, PPS, IDR_SLICE} : new byte[][] {SLICE};
        ByteBuffer out = ByteBuffer.allocate(64);
        for (byte[] unit : units) out.put(START_CODE).put(unit);
        byte[] bytes = new byte[out.position()];
        out.flip();
        out.get(bytes);
        return bytes;
    }
}
