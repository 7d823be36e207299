package com.elviza.androidstreamer.config

import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R

/**
 * The hardware camera controls the user can adjust, each with a label and an
 * inline label string resource.
 */
enum class CameraImageControl(val labelRes: Int, val inlineRes: Int) {
    /**
     * Declaration order matters: alwaysListed compares ordinals against CONTRAST, so moving an
     * entry past CONTRAST or before it changes whether that control is always listed.
     */
    BRIGHTNESS(R.string.ctl_brightness, R.string.ctl_brightness_inline),
    FOCUS(R.string.ctl_focus, R.string.ctl_focus_inline),
    EXPOSURE(R.string.ctl_exposure, R.string.ctl_exposure_inline),
    EXPOSURE_COMPENSATION(R.string.ctl_ev, R.string.ctl_ev_inline),
    WHITE_BALANCE(R.string.ctl_white_balance, R.string.ctl_white_balance_inline),
    CONTRAST(R.string.ctl_contrast, R.string.ctl_contrast_inline),
    /**
     * ANTI_FLICKER and the entries below come after CONTRAST, so they are never always listed.
     */
    ANTI_FLICKER(R.string.ctl_anti_flicker, R.string.ctl_anti_flicker_inline),
    SHARPNESS(R.string.ctl_sharpness, R.string.ctl_sharpness_inline),
    NOISE_REDUCTION(R.string.ctl_noise_reduction, R.string.ctl_noise_reduction_inline);

    /** True for the controls up to [CONTRAST], except exposure compensation. */
    val alwaysListed: Boolean
        get() = ordinal <= CONTRAST.ordinal && this != EXPOSURE_COMPENSATION

    /** Text of [labelRes]. */
    val label: String get() = AppText.get(labelRes)

    /** Text of [inlineRes]. */
    val inlineLabel: String get() = AppText.get(inlineRes)
}
