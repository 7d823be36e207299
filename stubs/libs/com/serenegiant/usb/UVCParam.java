// Stand-in for the UVC library's UVCParam: open parameters of a camera (the libuvc quirk bits).
package com.serenegiant.usb;

public class UVCParam {
    int quirks;

    public void setQuirks(int quirks) {
        this.quirks = quirks;
    }
}
