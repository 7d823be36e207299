// Stand-in for the UVC library's UVCControl: a generic webcam's image controls with limits and current values.
package com.serenegiant.usb;

/**
 * Each control has limits {min, max, default} and a current value; setters clamp and store, getters read back.
 * Iris, hue auto, contrast auto and the white balance components are not supported: their methods throw.
 */
public class UVCControl {
    private static final int EXPOSURE_MODE_MANUAL = 1;
    private static final int EXPOSURE_MODE_APERTURE_PRIORITY = 8;

    /**
     * Limits and defaults are fixed here for every device, whereas the real control queries them
     * from the camera.
     */
    private final Control brightness = new Control("brightness", -64, 64, 0);
    private final Control contrast = new Control("contrast", 0, 64, 32);
    private final Control contrastAuto = new Control("contrast auto");
    private final Control saturation = new Control("saturation", 0, 128, 64);
    private final Control sharpness = new Control("sharpness", 0, 6, 3);
    private final Control gamma = new Control("gamma", 72, 500, 100);
    private final Control gain = new Control("gain", 0, 100, 0);
    private final Control hue = new Control("hue", -40, 40, 0);
    private final Control hueAuto = new Control("hue auto");
    private final Control focusAbsolute = new Control("focus", 0, 1023, 0);
    private final Control focusAuto = new Control("focus auto", 0, 1, 1);
    private final Control exposureTime = new Control("exposure time", 1, 5000, 156);
    private final Control exposurePriority = new Control("exposure priority", 0, 1, 0);
    private final Control whiteBalance = new Control("white balance", 2800, 6500, 4600);
    private final Control whiteBalanceAuto = new Control("white balance auto", 0, 1, 1);
    private final Control whiteBalanceCompo = new Control("white balance component");
    private final Control whiteBalanceCompoAuto = new Control("white balance component auto");
    private final Control iris = new Control("iris");
    private final Control backlightComp = new Control("backlight compensation", 0, 2, 1);
    private final Control powerlineFrequency = new Control("powerline frequency", 0, 2, 1);
    private int exposureMode = EXPOSURE_MODE_APERTURE_PRIORITY;

    UVCControl() {}

    private static final class Control {
        private final String name;
        private final int[] limits;
        private int value;

        /** A control this device lacks. */
        Control(String name) {
            this.name = name;
            this.limits = null;
        }

        Control(String name, int min, int max, int def) {
            this.name = name;
            this.limits = new int[] {min, max, def};
            this.value = def;
        }

        boolean enabled() {
            return limits != null;
        }

        synchronized int[] limits() {
            requireSupported();
            return limits.clone();
        }

        synchronized int get() {
            requireSupported();
            return value;
        }

        synchronized void set(int value) {
            requireSupported();
            // The value is only clamped and stored, whereas the real control sends each setting to
            // the camera.
            this.value = Math.max(limits[0], Math.min(limits[1], value));
        }

        private void requireSupported() {
            if (limits == null) throw new UnsupportedOperationException(name + " is not supported");
        }
    }

    public boolean isBrightnessEnable() { return brightness.enabled(); }
    public int[] updateBrightnessLimit() { return brightness.limits(); }
    public int getBrightness() { return brightness.get(); }
    public void setBrightness(int value) { brightness.set(value); }

    public boolean isContrastEnable() { return contrast.enabled(); }
    public int[] updateContrastLimit() { return contrast.limits(); }
    public int getContrast() { return contrast.get(); }
    public void setContrast(int value) { contrast.set(value); }
    public boolean isContrastAutoEnable() { return contrastAuto.enabled(); }
    public boolean getContrastAuto() { return contrastAuto.get() != 0; }
    public void setContrastAuto(boolean auto) { contrastAuto.set(auto ? 1 : 0); }

    public boolean isSaturationEnable() { return saturation.enabled(); }
    public int[] updateSaturationLimit() { return saturation.limits(); }
    public void setSaturation(int value) { saturation.set(value); }

    public boolean isSharpnessEnable() { return sharpness.enabled(); }
    public int[] updateSharpnessLimit() { return sharpness.limits(); }
    public void setSharpness(int value) { sharpness.set(value); }

    public boolean isGammaEnable() { return gamma.enabled(); }
    public int[] updateGammaLimit() { return gamma.limits(); }
    public void setGamma(int value) { gamma.set(value); }

    public boolean isGainEnable() { return gain.enabled(); }
    public int[] updateGainLimit() { return gain.limits(); }
    public void setGain(int value) { gain.set(value); }

    public boolean isHueEnable() { return hue.enabled(); }
    public int[] updateHueLimit() { return hue.limits(); }
    public void setHue(int value) { hue.set(value); }
    public boolean isHueAutoEnable() { return hueAuto.enabled(); }
    public boolean getHueAuto() { return hueAuto.get() != 0; }
    public void setHueAuto(boolean auto) { hueAuto.set(auto ? 1 : 0); }

    public boolean isFocusAbsoluteEnable() { return focusAbsolute.enabled(); }
    public int[] updateFocusAbsoluteLimit() { return focusAbsolute.limits(); }
    public int getFocusAbsolute() { return focusAbsolute.get(); }
    public void setFocusAbsolute(int value) { focusAbsolute.set(value); }
    public boolean isFocusAutoEnable() { return focusAuto.enabled(); }
    public boolean getFocusAuto() { return focusAuto.get() != 0; }
    public void setFocusAuto(boolean auto) { focusAuto.set(auto ? 1 : 0); }

    /** The device offers manual (1) and aperture priority (8) exposure; other modes are refused. */
    public boolean isAutoExposureModeEnable() { return true; }
    public synchronized int getAutoExposureMode() { return exposureMode; }
    public synchronized void setAutoExposureMode(int mode) {
        if (mode != EXPOSURE_MODE_MANUAL && mode != EXPOSURE_MODE_APERTURE_PRIORITY) {
            throw new IllegalArgumentException("Exposure mode " + mode + " is not supported");
        }
        exposureMode = mode;
    }
    public boolean isAutoExposurePriorityEnable() { return exposurePriority.enabled(); }
    public void setAutoExposurePriority(int value) { exposurePriority.set(value); }

    /** Exposure time in units of 0.0001 s. */
    public boolean isExposureTimeAbsoluteEnable() { return exposureTime.enabled(); }
    public int[] updateExposureTimeAbsoluteLimit() { return exposureTime.limits(); }
    public int getExposureTimeAbsolute() { return exposureTime.get(); }
    public void setExposureTimeAbsolute(int value) { exposureTime.set(value); }

    public boolean isIrisAbsoluteEnable() { return iris.enabled(); }
    public int[] updateIrisAbsoluteLimit() { return iris.limits(); }
    public void setIrisAbsolute(int value) { iris.set(value); }

    /** White balance temperature in kelvin. */
    public boolean isWhiteBalanceEnable() { return whiteBalance.enabled(); }
    public int[] updateWhiteBalanceLimit() { return whiteBalance.limits(); }
    public int getWhiteBalance() { return whiteBalance.get(); }
    public void setWhiteBalance(int value) { whiteBalance.set(value); }
    public boolean isWhiteBalanceAutoEnable() { return whiteBalanceAuto.enabled(); }
    public boolean getWhiteBalanceAuto() { return whiteBalanceAuto.get() != 0; }
    public void setWhiteBalanceAuto(boolean auto) { whiteBalanceAuto.set(auto ? 1 : 0); }

    public boolean isWhiteBalanceCompoEnable() { return whiteBalanceCompo.enabled(); }
    public int[] updateWhiteBalanceCompoLimit() { return whiteBalanceCompo.limits(); }
    public void setWhiteBalanceCompo(int value) { whiteBalanceCompo.set(value); }
    public boolean isWhiteBalanceCompoAutoEnable() { return whiteBalanceCompoAuto.enabled(); }
    public boolean getWhiteBalanceCompoAuto() { return whiteBalanceCompoAuto.get() != 0; }
    public void setWhiteBalanceCompoAuto(boolean auto) { whiteBalanceCompoAuto.set(auto ? 1 : 0); }

    public boolean isBacklightCompEnable() { return backlightComp.enabled(); }
    public int[] updateBacklightCompLimit() { return backlightComp.limits(); }
    public void setBacklightComp(int value) { backlightComp.set(value); }

    /** 0 off, 1 50 Hz, 2 60 Hz. */
    public boolean isPowerlineFrequencyEnable() { return powerlineFrequency.enabled(); }
    public int[] updatePowerlineFrequencyLimit() { return powerlineFrequency.limits(); }
    public void setPowerlineFrequency(int value) { powerlineFrequency.set(value); }
}
