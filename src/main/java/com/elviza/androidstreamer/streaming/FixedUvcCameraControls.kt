/*
 * Puts a UVC camera into a fixed, manual state. For focus, exposure, white balance, white balance
 * components, hue and contrast it turns the automatic mode off and reads it back. Only where that
 * succeeded does it write a value that CameraControlDefaults derives from the camera's reported
 * limits. Brightness, saturation, sharpness and gamma get defaults without any gate, and backlight
 * compensation and powerline frequency come last. Every step runs inside attempt, which logs and
 * returns false on any exception, so one rejected control does not stop the steps after it.
 */
package com.elviza.androidstreamer.streaming

import android.util.Log
import com.serenegiant.usb.UVCControl

object FixedUvcCameraControls {
    /**
     * targetFps is used only for the exposure default, passed with the exposure-time limits to
     * CameraControlDefaults.exposure.
     */
    fun apply(camera: UVCControl, targetFps: Int = 30) {
        disableAuto(
            name = "focus",
            supported = camera::isFocusAutoEnable,
            disable = { camera.setFocusAuto(false) },
            enabled = camera::getFocusAuto
        )

        // exposureFixed is also true when the camera lacks the auto exposure mode control, because
        // the block then does nothing and completes. The exposure, iris and gain defaults below
        // depend on it.
        val exposureFixed = attempt("manual exposure") {
            if (camera.isAutoExposureModeEnable) {
                // 1 selects the manual exposure mode
                camera.setAutoExposureMode(1)
                // A mismatched read-back throws IllegalStateException from check, which attempt
                // turns into false.
                check(camera.autoExposureMode == 1) {
                    "Camera did not accept manual exposure"
                }
            }
        }
        // The result is not kept, so a failure here only logs and gates nothing.
        attempt("exposure priority") {
            if (camera.isAutoExposurePriorityEnable) {
                camera.setAutoExposurePriority(0)
            }
        }

        // Each disableAuto result below decides whether the matching default is written further
        // down.
        val whiteBalanceFixed = disableAuto(
            name = "white balance",
            supported = camera::isWhiteBalanceAutoEnable,
            disable = { camera.setWhiteBalanceAuto(false) },
            enabled = camera::getWhiteBalanceAuto
        )
        val whiteBalanceComponentsFixed = disableAuto(
            name = "white balance components",
            supported = camera::isWhiteBalanceCompoAutoEnable,
            disable = { camera.setWhiteBalanceCompoAuto(false) },
            enabled = camera::getWhiteBalanceCompoAuto
        )
        val hueFixed = disableAuto(
            name = "hue",
            supported = camera::isHueAutoEnable,
            disable = { camera.setHueAuto(false) },
            enabled = camera::getHueAuto
        )
        val contrastFixed = disableAuto(
            name = "contrast",
            supported = camera::isContrastAutoEnable,
            disable = { camera.setContrastAuto(false) },
            enabled = camera::getContrastAuto
        )

        // When manual exposure could not be confirmed, exposure time, iris and gain are all left
        // as the camera has them.
        if (exposureFixed) {
            attempt("exposure default") {
                if (camera.isExposureTimeAbsoluteEnable) {
                    val exposure = CameraControlDefaults.exposure(
                        camera.updateExposureTimeAbsoluteLimit(),
                        targetFps
                    )
                    // A null from CameraControlDefaults.exposure leaves the exposure time
                    // unchanged.
                    if (exposure != null) camera.setExposureTimeAbsolute(exposure)
                }
            }
            useDefault(
                "iris",
                camera::isIrisAbsoluteEnable,
                camera::updateIrisAbsoluteLimit,
                camera::setIrisAbsolute
            )
            useDefault(
                "gain",
                camera::isGainEnable,
                camera::updateGainLimit,
                camera::setGain
            )
        }

        if (whiteBalanceFixed) {
            useDefault(
                "white balance",
                camera::isWhiteBalanceEnable,
                camera::updateWhiteBalanceLimit,
                camera::setWhiteBalance
            )
        }
        if (whiteBalanceComponentsFixed) {
            attempt("white balance components default") {
                if (camera.isWhiteBalanceCompoEnable) {
                    // Takes the third entry of the limits array as the value. A null or shorter
                    // array leaves the components unchanged.
                    camera.updateWhiteBalanceCompoLimit()
                        ?.takeIf { it.size >= 3 }
                        ?.let { camera.setWhiteBalanceCompo(it[2]) }
                }
            }
        }
        if (hueFixed) {
            useDefault(
                "hue",
                camera::isHueEnable,
                camera::updateHueLimit,
                camera::setHue
            )
        }
        if (contrastFixed) {
            useDefault(
                "contrast",
                camera::isContrastEnable,
                camera::updateContrastLimit,
                camera::setContrast
            )
        }

        // These four controls have no auto gate and are written whenever the camera supports them.
        useDefault(
            "brightness",
            camera::isBrightnessEnable,
            camera::updateBrightnessLimit,
            camera::setBrightness
        )
        useDefault(
            "saturation",
            camera::isSaturationEnable,
            camera::updateSaturationLimit,
            camera::setSaturation
        )
        useDefault(
            "sharpness",
            camera::isSharpnessEnable,
            camera::updateSharpnessLimit,
            camera::setSharpness
        )
        useDefault(
            "gamma",
            camera::isGammaEnable,
            camera::updateGammaLimit,
            camera::setGamma
        )
        attempt("backlight compensation") {
            // For example, limits [-2, 2, 1] lead to setBacklightComp(0), while limits [1, 4, 2]
            // leave it untouched because 0 is below the minimum.
            if (camera.isBacklightCompEnable) {
                // Turn compensation off only when 0 lies within the supported range
                camera.updateBacklightCompLimit()
                    ?.takeIf { it.size >= 3 && it[1] >= 0 && it[0] <= 0 }
                    ?.let { camera.setBacklightComp(0) }
            }
        }
        attempt("anti-flicker") {
            if (camera.isPowerlineFrequencyEnable) {
                // A null choice from CameraControlDefaults skips the write.
                CameraControlDefaults.manualPowerlineFrequency(
                    camera.updatePowerlineFrequencyLimit()
                )?.let(camera::setPowerlineFrequency)
            }
        }
    }

    /**
     * Returns true when the auto mode is unsupported or reads back as disabled. Returns false when
     * disabling throws or the camera still reports auto on.
     */
    private fun disableAuto(
        name: String,
        supported: () -> Boolean,
        disable: () -> Unit,
        enabled: () -> Boolean
    ) = attempt("auto $name") {
        if (supported()) {
            disable()
            check(!enabled()) { "Camera did not disable auto $name" }
        }
    }

    /**
     * Skips unsupported controls and writes only a non-null value from
     * CameraControlDefaults.value. Nothing is returned, so failures only reach the log.
     */
    private fun useDefault(
        name: String,
        supported: () -> Boolean,
        limits: () -> IntArray?,
        set: (Int) -> Unit
    ) {
        attempt("$name default") {
            if (supported()) {
                CameraControlDefaults.value(limits())?.let(set)
            }
        }
    }

    /**
     * runCatching catches any Throwable from action, including check failures. The warning is
     * logged with the exception message, and the result is whether action finished without
     * throwing.
     */
    private fun attempt(name: String, action: () -> Unit): Boolean =
        runCatching(action)
            .onFailure {
                Log.w(
                    "FixedUvcControls",
                    "Could not set $name: ${it.message}"
                )
            }
            .isSuccess
}
