/*
 * Exposes a UVC camera's brightness, focus, exposure, white balance and contrast as scaled,
 * bounded controls. At construction, each control the camera reports as enabled, manually
 * adjustable and with a usable range becomes a Binding: a spec plus read and write lambdas. Saved
 * values are then replayed onto the camera. setValue hands its work to the supplied dispatch.
 * Every write clamps the value, writes it, reads it back, validates the readback and records it in
 * both currentValues and settings, which the returned update snapshots.
 */
package com.elviza.androidstreamer.streaming

import android.util.Log
import com.serenegiant.usb.UVCControl
import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.CameraImageControl
import com.elviza.androidstreamer.config.CameraImageSettings
import kotlin.math.round

internal class UvcManualCameraControls(
    private val camera: UVCControl,
    override val cameraKey: String,
    saved: CameraImageSettings,
    targetFps: Int = 30,
    private val dispatch: (() -> Unit, () -> Unit) -> Unit
) : ManualCameraControls {
    private data class Binding(
        val spec: CameraControlSpec,
        val read: () -> Double,
        val write: (Double) -> Unit
    )

    /**
     * A control whose probe fails or is skipped never enters this map, so any later request for it
     * fails with the unavailable message.
     */
    private val bindings = buildList {
        addControl(
            targetFps,
            CameraImageControl.BRIGHTNESS,
            camera::isBrightnessEnable,
            camera::updateBrightnessLimit,
            camera::getBrightness,
            camera::setBrightness
        )
        addControl(
            targetFps,
            CameraImageControl.FOCUS,
            { camera.isFocusAbsoluteEnable && (!camera.isFocusAutoEnable || !camera.getFocusAuto()) },
            camera::updateFocusAbsoluteLimit,
            camera::getFocusAbsolute,
            camera::setFocusAbsolute
        )
        addControl(
            targetFps,
            CameraImageControl.EXPOSURE,
            {
                // Manual exposure time is offered only when there is no auto-exposure mode control
                // or that mode reads exactly 1.
                camera.isExposureTimeAbsoluteEnable &&
                    (!camera.isAutoExposureModeEnable || camera.getAutoExposureMode() == 1)
            },
            camera::updateExposureTimeAbsoluteLimit,
            camera::getExposureTimeAbsolute,
            camera::setExposureTimeAbsolute,
            scale = 0.1,
            unit = "ms"
        )
        addControl(
            targetFps,
            CameraImageControl.WHITE_BALANCE,
            {
                camera.isWhiteBalanceEnable &&
                    (!camera.isWhiteBalanceAutoEnable || !camera.getWhiteBalanceAuto())
            },
            camera::updateWhiteBalanceLimit,
            camera::getWhiteBalance,
            camera::setWhiteBalance,
            unit = "K"
        )
        addControl(
            targetFps,
            CameraImageControl.CONTRAST,
            {
                camera.isContrastEnable &&
                    (!camera.isContrastAutoEnable || !camera.getContrastAuto())
            },
            camera::updateContrastLimit,
            camera::getContrast,
            camera::setContrast
        )
    }.associateBy { it.spec.control }

    /**
     * Starts from each control's probe-time value, then holds the last validated readback.
     */
    private val currentValues =
        bindings
            .mapValues { it.value.spec.currentValue }
            .toMutableMap()
    private var settings: CameraImageSettings = saved

    init {
        // A restore failure is logged and skipped, so one rejected saved value neither blocks the
        // others nor aborts construction. Saved values for controls without bindings are ignored.
        saved.values.forEach { (control, value) ->
            if (bindings.containsKey(control)) {
                runCatching { applyValue(control, value) }
                    .onFailure {
                        Log.w(
                            "UvcManualControls",
                            "Cannot restore ${control.label}: ${it.message}"
                        )
                    }
            }
        }
    }

    override val controls: List<CameraControlSpec>
        get() = bindings.values.map { it.spec.copy(currentValue = currentValues.getValue(it.spec.control)) }

    override fun setValue(
        control: CameraImageControl,
        value: Double,
        reply: (Result<CameraControlUpdate>) -> Unit
    ) {
        dispatch(
            {
                reply(runCatching { applyValue(control, value) })
            },
            {
                reply(Result.failure(IllegalStateException(AppText.get(R.string.ctl_err_closed))))
            }
        )
    }

    private fun applyValue(control: CameraImageControl, requested: Double): CameraControlUpdate {
        val binding = bindings[control]
            ?: error(AppText.get(R.string.ctl_err_unavailable, control.label))
        val value = binding.spec.clamp(requested)
        binding.write(value)
        // The readback, not the requested value, is what gets stored, so a camera that rounds or
        // ignores a write is reported as it actually is.
        val actual = binding.read()
        // The camera's readback must be a finite value inside the advertised range.
        if (!actual.isFinite() || actual < binding.spec.minimum || actual > binding.spec.maximum) {
            // This throws after the write has already reached the camera, but currentValues and
            // settings keep their previous entries. In setValue, runCatching turns the throw into
            // a failure reply.
            error(AppText.get(R.string.ctl_err_readback, control.label))
        }
        currentValues[control] = actual
        settings = settings.withValue(control, actual)
        return CameraControlUpdate(settings, currentValues.toMap())
    }

    private fun MutableList<Binding>.addControl(
        targetFps: Int,
        control: CameraImageControl,
        isEnabled: () -> Boolean,
        range: () -> IntArray?,
        read: () -> Int,
        write: (Int) -> Unit,
        scale: Double = 1.0,
        unit: String = ""
    ) {
        runCatching {
            // Each early return leaves this control out of the bindings entirely.
            if (!isEnabled()) return@runCatching
            val limits = range() ?: return@runCatching
            val defaultValue = CameraControlDefaults.value(limits) ?: return@runCatching
            // A range whose minimum equals its maximum leaves nothing to adjust.
            if (limits[0] == limits[1]) return@runCatching
            // Only exposure has its upper bound derived from targetFps. The other controls keep
            // the camera's own maximum.
            val upper = when (control) {
                CameraImageControl.EXPOSURE ->
                    CameraControlDefaults.maximumExposure(limits[0], limits[1], targetFps)
                else -> limits[1]
            }
            // The raw value is capped at the upper bound so the reported current value never
            // exceeds the spec maximum. It is not raised to meet the minimum.
            val currentRaw = read().coerceAtMost(upper)
            add(
                Binding(
                    spec = CameraControlSpec(
                        control = control,
                        minimum = limits[0] * scale,
                        maximum = upper * scale,
                        defaultValue = defaultValue.coerceAtMost(upper) * scale,
                        currentValue = currentRaw * scale,
                        step = scale,
                        unit = unit,
                        logarithmic = control == CameraImageControl.EXPOSURE
                    ),
                    read = { read().toDouble() * scale },
                    write = { value -> write(round(value / scale).toInt()) }
                )
            )
        }.onFailure {
            // Any camera exception while probing drops only this control; the rest are still
            // built.
            Log.w("UvcManualControls", "Cannot read ${control.label}: ${it.message}")
        }
    }
}
