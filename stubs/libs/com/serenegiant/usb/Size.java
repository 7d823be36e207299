// Stand-in for the UVC library's Size: a capture mode (frame type, size, frame rates) with public fields.
package com.serenegiant.usb;

import java.util.List;

public class Size {
    public int type;
    public int width;
    public int height;
    public int fps;
    public List<Integer> fpsList;

    public Size(int type, int width, int height, int fps, List<Integer> fpsList) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.fpsList = fpsList;
    }
}
