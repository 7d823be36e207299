// Stand-in for the UVC library's IFrameCallback: receives each preview frame.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
