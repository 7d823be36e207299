/*
 * Builds manual image controls for a running Camera2Source, offering only the controls that the
 * CameraCharacteristics and the first capture result show the camera can take. setValue puts each
 * request on a concurrent queue, and drainPending later runs the queue through applyValue, which
 * sends the change with setCustomRequest. The saved CameraImageSettings and the per-control
 * display values change only after the camera accepts a request. Manual ISO/shutter and exposure
 * compensation cancel each other. Returning AE to auto unlocks it, and drainPending locks it again
 * once capture results show AE has converged or a timeout has passed.
 */
package com.elviza.androidstreamer.streaming

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock
import android.util.Log
import com.pedro.encoder.input.sources.video.Camera2Source
import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.CameraImageControl
import com.elviza.androidstreamer.config.CameraImageSettings
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.round

/**
 * Manual image controls for a RootEncoder Camera2Source, built from the capture request keys
 * the camera supports.
 */
class BuiltInManualCameraControls(
    private val source: Camera2Source,
    private val info: CameraCharacteristics,
    result: TotalCaptureResult,
    override val cameraKey: String,
    saved: CameraImageSettings
) : ManualCameraControls {

    /**
     * One spec per supported control, fixed once init finishes; applyValue rejects any control
     * that has no entry here.
     */
    private val specs: Map<CameraImageControl, CameraControlSpec>
    /**
     * Value shown for each control in specs, seeded from each spec's currentValue in init and
     * overwritten only by an accepted applyValue.
     */
    private val values = mutableMapOf<CameraImageControl, Double>()
    /**
     * Requests queued by setValue; each one runs applyValue and then its reply when drainPending
     * polls it.
     */
    private val pending = ConcurrentLinkedQueue<() -> Unit>()

    /**
     * Request keys the camera accepts; every control and every optional key set in a request is
     * checked against this list.
     */
    private val keys = info.availableCaptureRequestKeys ?: emptyList()
    // Frame duration of the first capture result; 30 fps if unknown.
    private val frameDuration = result[CaptureResult.SENSOR_FRAME_DURATION] ?: 1_000_000_000L / 30
    private val awbLockSupported = info[CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE] == true
    /**
     * Startup AWB mode, restored when white balance is set back to AUTO_OPTION.
     */
    private val defaultAwbMode = result[CaptureResult.CONTROL_AWB_MODE] ?: CameraMetadata.CONTROL_AWB_MODE_AUTO
    /**
     * Starts as the saved settings and is replaced only at the end of a successful applyValue;
     * manualExposure reads it.
     */
    private var settings = saved
    private val aeLockSupported = info[CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE] == true
    // EV per exposure compensation step; null when the camera reports no usable step.
    private val evStep = info[CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP]?.toDouble()?.takeIf {
        // A zero, negative or non-finite step would make the EV range meaningless, so it becomes
        // null and no exposure compensation control is offered.
        it > 0.0 && it.isFinite()
    }
    /**
     * Startup modes for anti-flicker, sharpness and noise reduction, restored when a control is
     * set back to AUTO_OPTION.
     */
    private val defaultAntibanding = result[CaptureResult.CONTROL_AE_ANTIBANDING_MODE]
        ?: CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO
    private val defaultEdge = result[CaptureResult.EDGE_MODE] ?: CameraMetadata.EDGE_MODE_FAST
    private val defaultNoise = result[CaptureResult.NOISE_REDUCTION_MODE]
        ?: CameraMetadata.NOISE_REDUCTION_MODE_FAST

    // Time AE was unlocked for auto metering. drainPending locks it again once AE has converged
    // (after at least 700 ms) or after 3 s at the latest.
    private var relockStartedAt = 0L

    init {
        val list = mutableListOf<CameraControlSpec>()
        val capabilities = info[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES] ?: IntArray(0)
        val aeModes = info[CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES] ?: IntArray(0)
        val exposureRange = info[CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE]
        val sensitivityRange = info[CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE]
        val currentExposure = result[CaptureResult.SENSOR_EXPOSURE_TIME]
        val currentIso = result[CaptureResult.SENSOR_SENSITIVITY]
        // Manual ISO and shutter need every one of these conditions; if any is missing, neither
        // BRIGHTNESS nor EXPOSURE is offered. The two specs are always added as a pair, which
        // applyValue relies on.
        if (CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR in capabilities &&
            CameraMetadata.CONTROL_AE_MODE_OFF in aeModes &&
            CaptureRequest.SENSOR_EXPOSURE_TIME in keys &&
            CaptureRequest.SENSOR_SENSITIVITY in keys &&
            exposureRange != null && sensitivityRange != null &&
            currentExposure != null && currentIso != null
        ) {
            // The longest shutter is capped at the frame duration. For example, with a sensor
            // limit of 1 s and 33,333,333 ns frames at 30 fps, the maximum becomes about 33.33 ms.
            // If the cap does not exceed the lower bound, both controls are skipped.
            val maxExposure = minOf(exposureRange.upper, frameDuration)
            if (maxExposure > exposureRange.lower) {
                // Nanoseconds to milliseconds, e.g. 10,000,000 ns becomes 10.0 ms; the startup
                // exposure and ISO are clamped into range before they are used.
                val exposureMs = currentExposure.coerceIn(exposureRange.lower, maxExposure) / 1_000_000.0
                val iso = currentIso.coerceIn(sensitivityRange.lower, sensitivityRange.upper).toDouble()
                list.add(
                    CameraControlSpec(
                        CameraImageControl.BRIGHTNESS,
                        sensitivityRange.lower.toDouble(), sensitivityRange.upper.toDouble(), iso,
                        iso, unit = "ISO"
                    )
                )
                list.add(
                    CameraControlSpec(
                        CameraImageControl.EXPOSURE,
                        exposureRange.lower / 1_000_000.0, maxExposure / 1_000_000.0, exposureMs,
                        exposureMs, 1e-6, "ms", emptyList(), true
                    )
                )
            }
        }

        // The compensation range and the current value are counted in steps and multiplied by the
        // EV step. A range of -12..12 with a 1/6 step gives -2.0..2.0 EV, and a current index of 3
        // shows as 0.5 EV.
        val ecRange = info[CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE]
        val ecStep = evStep
        if (CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION in keys && ecRange != null &&
            ecStep != null && ecRange.lower < ecRange.upper &&
            CameraMetadata.CONTROL_AE_MODE_ON in aeModes
        ) {
            // The fourth spec argument is 0 EV clamped into range, and the fifth is the camera's
            // current compensation.
            val current = result[CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION] ?: 0
            list.add(
                CameraControlSpec(
                    CameraImageControl.EXPOSURE_COMPENSATION,
                    ecRange.lower * ecStep, ecRange.upper * ecStep,
                    0.coerceIn(ecRange.lower, ecRange.upper) * ecStep,
                    current.coerceIn(ecRange.lower, ecRange.upper) * ecStep, ecStep, "EV"
                )
            )
        }

        // Focus is in diopters, where 0 means infinity and minimumFocus is the closest distance; a
        // minimum of 0 marks a fixed-focus lens, so no control is built.
        val minimumFocus = info[CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE] ?: 0f
        val afModes = info[CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES] ?: IntArray(0)
        if (minimumFocus > 0f && CaptureRequest.LENS_FOCUS_DISTANCE in keys &&
            CameraMetadata.CONTROL_AF_MODE_OFF in afModes
        ) {
            val current = result[CaptureResult.LENS_FOCUS_DISTANCE] ?: 0f
            val diopters = current.coerceIn(0f, minimumFocus).toDouble()
            // Uncalibrated distances are not true diopters, so no unit is shown.
            val unit = if (info[CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION] ==
                CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED
            ) "" else AppText.get(R.string.unit_diopters)
            list.add(
                CameraControlSpec(
                    CameraImageControl.FOCUS,
                    0.0, minimumFocus.toDouble(), diopters, diopters, 0.01, unit
                )
            )
        }

        val awbModes = info[CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES] ?: IntArray(0)
        // Only the fixed AWB presets the camera lists are kept; AUTO and OFF are never offered as
        // presets.
        val whiteBalanceChoices = listOf(
            CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT to AppText.get(R.string.wb_incandescent),
            CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT to AppText.get(R.string.wb_fluorescent),
            CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT to AppText.get(R.string.wb_warm_fluorescent),
            CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT to AppText.get(R.string.wb_daylight),
            CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT to AppText.get(R.string.wb_cloudy_daylight),
            CameraMetadata.CONTROL_AWB_MODE_TWILIGHT to AppText.get(R.string.wb_twilight),
            CameraMetadata.CONTROL_AWB_MODE_SHADE to AppText.get(R.string.wb_shade)
        ).filter { it.first in awbModes }.map { CameraControlChoice(it.first.toDouble(), it.second) }
        if (whiteBalanceChoices.isNotEmpty() && CaptureRequest.CONTROL_AWB_MODE in keys) {
            val options = listOf(
                CameraControlChoice(AUTO_OPTION, AppText.get(R.string.wb_startup_default))
            ) + whiteBalanceChoices
            // The range runs from AUTO_OPTION up to the largest preset constant so every choice
            // clamps to itself; the choices list which values in that range are valid.
            list.add(
                CameraControlSpec(
                    CameraImageControl.WHITE_BALANCE, AUTO_OPTION,
                    whiteBalanceChoices.maxOf { it.value }, AUTO_OPTION, AUTO_OPTION,
                    choices = options
                )
            )
        }

        // choiceControl returns null when the camera cannot offer a real choice, so nothing is
        // added.
        choiceControl(
            CameraImageControl.ANTI_FLICKER, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
            info[CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES],
            listOf(
                CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ to R.string.flicker_50,
                CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_60HZ to R.string.flicker_60,
                CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO to R.string.flicker_auto,
                CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF to R.string.choice_off
            )
        )?.let { list.add(it) }
        choiceControl(
            CameraImageControl.SHARPNESS, CaptureRequest.EDGE_MODE,
            info[CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES],
            listOf(
                CameraMetadata.EDGE_MODE_OFF to R.string.choice_off,
                CameraMetadata.EDGE_MODE_FAST to R.string.choice_normal,
                CameraMetadata.EDGE_MODE_HIGH_QUALITY to R.string.choice_high
            )
        )?.let { list.add(it) }
        choiceControl(
            CameraImageControl.NOISE_REDUCTION, CaptureRequest.NOISE_REDUCTION_MODE,
            info[CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES],
            listOf(
                CameraMetadata.NOISE_REDUCTION_MODE_OFF to R.string.choice_off,
                CameraMetadata.NOISE_REDUCTION_MODE_MINIMAL to R.string.choice_minimal,
                CameraMetadata.NOISE_REDUCTION_MODE_FAST to R.string.choice_normal,
                CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY to R.string.choice_high
            )
        )?.let { list.add(it) }

        // Each control is added at most once above, so associateBy loses no spec.
        specs = list.associateBy { it.control }
        specs.forEach { (control, spec) -> values[control] = spec.currentValue }

        // Reapply saved values for the controls this camera supports.
        saved.values.forEach { (control, value) ->
            if (specs.containsKey(control)) {
                // Restoring goes through the same applyValue path, so it sends requests and
                // updates settings. A failure is logged and the remaining saved controls are still
                // restored.
                runCatching { applyValue(control, value) }.onFailure {
                    Log.w(TAG, "Cannot restore ${control.label}: ${it.message}")
                }
            }
        }
    }

    /**
     * Keeps the labeled modes the camera lists. It returns null unless the request key is
     * supported and at least two modes remain, since a single mode gives no choice. The list is
     * prefixed with AUTO_OPTION, which applyValue maps back to the mode seen at startup, and the
     * spec's maximum is the largest listed mode constant.
     */
    private fun choiceControl(
        control: CameraImageControl,
        key: CaptureRequest.Key<Int>,
        available: IntArray?,
        labeledOptions: List<Pair<Int, Int>>
    ): CameraControlSpec? {
        val selectable = labeledOptions.filter { available?.contains(it.first) == true }
        if (key !in keys || selectable.size < 2) return null
        val options = listOf(
            CameraControlChoice(AUTO_OPTION, AppText.get(R.string.choice_phone_default))
        ) + selectable.map { (value, label) ->
            CameraControlChoice(value.toDouble(), AppText.get(label))
        }
        return CameraControlSpec(
            control, AUTO_OPTION, selectable.maxOf { it.first }.toDouble(),
            AUTO_OPTION, AUTO_OPTION, choices = options
        )
    }

    /**
     * Returns fresh copies carrying the live value; getValue cannot miss because init filled
     * values for every spec key.
     */
    override val controls: List<CameraControlSpec> get() = specs.values.map {
        it.copy(currentValue = values.getValue(it.control))
    }

    override fun setValue(
        control: CameraImageControl,
        value: Double,
        reply: (Result<CameraControlUpdate>) -> Unit
    ) {
        // A stopped source fails at once; otherwise the reply waits until drainPending runs the
        // queued operation.
        if (!source.isRunning()) {
            reply(Result.failure(IllegalStateException(AppText.get(R.string.ctl_err_closed))))
            return
        }
        // Any exception from applyValue, including a rejected request, reaches the caller as a
        // failed Result.
        pending.add { reply(runCatching { applyValue(control, value) }) }
    }

    fun drainPending(result: CaptureResult? = null) {
        while (true) {
            // Polling until empty also runs operations that are queued while the drain is in
            // progress.
            val operation = pending.poll() ?: break
            operation()
        }
        // The relock check runs only while a relock is pending and a capture result is supplied.
        if (relockStartedAt == 0L || result == null) return
        val elapsed = SystemClock.elapsedRealtime() - relockStartedAt
        val aeState = result[CaptureResult.CONTROL_AE_STATE]
        // For example, with AE unlocked at time t, a CONVERGED state at t+500 ms is ignored, the
        // same state at t+800 ms locks AE, and if AE never converges it is locked at t+3000 ms.
        val converged = elapsed >= EXPOSURE_MIN_MS &&
            (aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                    aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED)
        if (converged || elapsed >= EXPOSURE_TIMEOUT_MS) {
            // The timer is cleared before the request, so a failed relock is logged and not
            // retried.
            relockStartedAt = 0L
            runCatching {
                source.setCustomRequest { builder ->
                    builder.set(CaptureRequest.CONTROL_AE_LOCK, true)
                }
            }.onFailure {
                Log.w(TAG, "Could not lock exposure again: ${it.message}")
            }
        }
    }

    /**
     * True while the saved settings hold a manual ISO or a manual shutter value.
     */
    private val manualExposure
        get() = settings[CameraImageControl.BRIGHTNESS] != null ||
                settings[CameraImageControl.EXPOSURE] != null

    /**
     * Switches AE back to auto and, where supported, unlocks it so that drainPending can lock
     * it again after metering.
     */
    private fun CaptureRequest.Builder.unlockForAutoExposure() {
        set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
        // The relock timer starts only when AE lock can be set; otherwise AE keeps metering
        // unlocked.
        if (aeLockSupported && CaptureRequest.CONTROL_AE_LOCK in keys) {
            set(CaptureRequest.CONTROL_AE_LOCK, false)
            relockStartedAt = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Clamps the request and builds the next settings and values on copies. It then sends one
     * custom request and commits the copies only if that request was accepted; otherwise it throws
     * and the state stays unchanged.
     */
    private fun applyValue(control: CameraImageControl, requested: Double): CameraControlUpdate {
        val spec = specs[control]
            ?: throw IllegalStateException(AppText.get(R.string.ctl_err_unavailable, control.label))
        val value = spec.clamp(requested)
        var nextSettings = settings.withValue(control, value)
        val nextValues = values.toMutableMap()
        // Each branch yields the result of setCustomRequest, which decides acceptance.
        val accepted = when (control) {
            CameraImageControl.BRIGHTNESS, CameraImageControl.EXPOSURE -> {
                val isoSpec = specs.getValue(CameraImageControl.BRIGHTNESS)
                val exposureSpec = specs.getValue(CameraImageControl.EXPOSURE)
                // The half not yet set falls back to its startup default, so setting ISO 400 alone
                // also writes the startup shutter time, and both are saved.
                val iso = isoSpec.clamp(nextSettings[CameraImageControl.BRIGHTNESS] ?: isoSpec.defaultValue)
                val exposure = exposureSpec.clamp(
                    nextSettings[CameraImageControl.EXPOSURE] ?: exposureSpec.defaultValue
                )
                // Manual exposure replaces any saved compensation, and the displayed compensation
                // returns to its default.
                nextSettings = nextSettings
                    .without(CameraImageControl.EXPOSURE_COMPENSATION)
                    .withValue(CameraImageControl.BRIGHTNESS, iso)
                    .withValue(CameraImageControl.EXPOSURE, exposure)
                nextValues[CameraImageControl.BRIGHTNESS] = iso
                nextValues[CameraImageControl.EXPOSURE] = exposure
                specs[CameraImageControl.EXPOSURE_COMPENSATION]?.let {
                    nextValues[it.control] = it.defaultValue
                }
                // Manual ISO / shutter: cancel any pending AE relock and turn AE off and unlocked.
                relockStartedAt = 0L
                source.setCustomRequest { builder ->
                    builder.set(
                        CaptureRequest.CONTROL_AE_MODE,
                        CameraMetadata.CONTROL_AE_MODE_OFF
                    )
                    if (CaptureRequest.CONTROL_AE_LOCK in keys) {
                        builder.set(CaptureRequest.CONTROL_AE_LOCK, false)
                    }
                    builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso.toInt())
                    // Milliseconds back to nanoseconds, e.g. 16.5 ms becomes 16,500,000 ns.
                    builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (exposure * 1_000_000.0).toLong())
                    // Keep the frame duration seen at startup.
                    if (CaptureRequest.SENSOR_FRAME_DURATION in keys) {
                        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, frameDuration)
                    }
                }
            }
            // Turning AF off is required for the manual focus distance to take effect.
            CameraImageControl.FOCUS -> source.setCustomRequest { builder ->
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
                builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, value.toFloat())
            }
            CameraImageControl.WHITE_BALANCE -> source.setCustomRequest { builder ->
                builder.set(
                    CaptureRequest.CONTROL_AWB_MODE,
                    if (value == AUTO_OPTION) defaultAwbMode else value.toInt()
                )
                // The startup default keeps AWB locked; the fixed modes unlock it.
                if (awbLockSupported) {
                    // AUTO_OPTION sets the lock to true and a fixed preset sets it to false.
                    builder.set(CaptureRequest.CONTROL_AWB_LOCK, value == AUTO_OPTION)
                }
            }
            CameraImageControl.EXPOSURE_COMPENSATION -> {
                // Exposure compensation drops manual ISO / shutter and returns AE to auto.
                nextSettings = nextSettings.without(
                    CameraImageControl.BRIGHTNESS,
                    CameraImageControl.EXPOSURE
                )
                // EV back to a step index, rounded to the nearest step, e.g. 0.5 EV with a 1/6
                // step gives index 3.
                val index = round(value / (evStep ?: 1.0)).toInt()
                source.setCustomRequest { builder ->
                    builder.unlockForAutoExposure()
                    builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, index)
                }
            }
            CameraImageControl.ANTI_FLICKER -> {
                // Leave AE as it is while manual ISO / shutter is active.
                val keepManualExposure = manualExposure
                source.setCustomRequest { builder ->
                    builder.set(
                        CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
                        if (value == AUTO_OPTION) defaultAntibanding else value.toInt()
                    )
                    // Without manual exposure, AE is unlocked so it can meter with the new
                    // anti-flicker mode, and drainPending locks it again later.
                    if (!keepManualExposure) builder.unlockForAutoExposure()
                }
            }
            CameraImageControl.SHARPNESS -> source.setCustomRequest { builder ->
                builder.set(CaptureRequest.EDGE_MODE, if (value == AUTO_OPTION) defaultEdge else value.toInt())
            }
            CameraImageControl.NOISE_REDUCTION -> source.setCustomRequest { builder ->
                builder.set(
                    CaptureRequest.NOISE_REDUCTION_MODE,
                    if (value == AUTO_OPTION) defaultNoise else value.toInt()
                )
            }
            // No CONTRAST spec is built, so this branch always ends in the not-accepted error.
            CameraImageControl.CONTRAST -> false
        }
        if (!accepted) {
            throw IllegalStateException(
                AppText.get(R.string.ctl_err_not_accepted, control.label)
            )
        }
        // Commit only after acceptance; the requested control's clamped value wins over any value
        // set above.
        settings = nextSettings
        nextValues[control] = value
        values.putAll(nextValues)
        // Returns snapshot copies, so later changes to values do not reach the caller.
        return CameraControlUpdate(settings, values.toMap())
    }

    private companion object {
        /**
         * A value outside the Camera2 mode constants, which are non-negative, so it never collides
         * with a real mode.
         */
        const val AUTO_OPTION = -1.0
        const val EXPOSURE_MIN_MS = 700L
        const val EXPOSURE_TIMEOUT_MS = 3_000L
        const val TAG = "Camera2ManualControls"
    }
}
