/*
 * Installs a per-frame capture callback on a Camera2Source that, for each camera session, turns
 * off scene modes and effects, then locks auto exposure and auto white balance once they settle,
 * and then builds manual image controls. The callback closure keeps its progress in local
 * variables, and these reset whenever a new capture session appears, so reopening or switching the
 * camera repeats the whole sequence. For each session the order is: scene defaults (up to four
 * tries), then both locks, then, on a later frame, the controls object, which afterwards gets
 * every capture result.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock
import android.util.Log

import com.pedro.encoder.input.sources.video.Camera2Source
import com.elviza.androidstreamer.config.CameraImageSettings

@Suppress("ReturnCount", "DEPRECATION", "StringLiteralDuplication")
fun installFixedBuiltInCameraControls(
    context: Context,
    source: Camera2Source,
    profiles: Map<String, CameraImageSettings> = emptyMap(),
    onControlsReady: ((ManualCameraControls) -> Unit)? = null,
) {
    val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // Mutable state captured by the callback closure; it persists across frames and is reset as a
    // group when the session changes.
    var activeSession: CameraCaptureSession? = null
    var characteristics: CameraCharacteristics? = null
    var startedAt = 0L
    var sceneDefaultsApplied = false
    var exposureLockApplied = false
    var whiteBalanceLockApplied = false
    var sceneDefaultAttempts = 0
    var controls: BuiltInManualCameraControls? = null
    var controlsInitialized = false

    source.setCustomOnCaptureCompletedCallback { session, _, result: TotalCaptureResult ->
        if (session !== activeSession) {
            activeSession = session
            // If the lookup fails, characteristics stays null, and because activeSession already
            // matches, every later frame of this session returns at the next check without
            // retrying.
            characteristics = runCatching {
                cameraManager.getCameraCharacteristics(session.device.id)
            }.getOrNull()
            // Start of the timing window for the 500 ms warm-up and the 3,000 ms timeout below.
            startedAt = SystemClock.elapsedRealtime()
            sceneDefaultsApplied = false
            exposureLockApplied = false
            whiteBalanceLockApplied = false
            sceneDefaultAttempts = 0
            controls = null
            controlsInitialized = false
        }
        val cameraCharacteristics = characteristics ?: return@setCustomOnCaptureCompletedCallback
        // Controls are built only after both locks were requested on an earlier frame, so they
        // start from a result captured after locking. The flag is set first, so a constructor
        // failure is logged once and not retried until a new session appears.
        if (!controlsInitialized && exposureLockApplied && whiteBalanceLockApplied) {
            controlsInitialized = true
            // This one key is used to look up saved settings, to record the controls and as the
            // controls' own key; if no settings are saved under it, a default CameraImageSettings
            // is used.
            val profileId = "builtin:${session.device.id}"
            runCatching {
                BuiltInManualCameraControls(
                    source = source,
                    info = cameraCharacteristics,
                    result = result,
                    cameraKey = profileId,
                    saved = profiles[profileId] ?: CameraImageSettings(),
                ).also { controlSet ->
                    controls = controlSet
                    // A failure to record is ignored so that it cannot keep onControlsReady from
                    // running.
                    runCatching { CameraControlMemory(context).record(profileId, controlSet.controls) }
                    onControlsReady?.invoke(controlSet)
                }
            }.onFailure { error ->
                Log.w("FixedCamera2Controls", "Could not initialize image controls: ${error.message}")
            }
        }
        // Runs on every frame once controls exist, including after setup has finished, because it
        // comes before the early return below.
        controls?.drainPending(result)
        if (sceneDefaultsApplied && exposureLockApplied && whiteBalanceLockApplied) return@setCustomOnCaptureCompletedCallback

        // Scene defaults are retried on later frames only while setCustomRequest returns false or
        // throws, at most four times; after that the locks still go ahead without them.
        if (!sceneDefaultsApplied && sceneDefaultAttempts < 4) {
            sceneDefaultAttempts += 1
            runCatching { source.disableAutoFocus() }
            sceneDefaultsApplied = runCatching {
                // Each key is set only if the camera lists it as a supported request key, and
                // exposure compensation is zeroed only when 0 lies inside the camera's
                // compensation range.
                val supportedKeys = cameraCharacteristics.availableCaptureRequestKeys ?: emptyList()
                source.setCustomRequest { builder ->
                    if (supportedKeys.contains(CaptureRequest.CONTROL_SCENE_MODE)) {
                        builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_DISABLED)
                    }
                    if (supportedKeys.contains(CaptureRequest.CONTROL_EFFECT_MODE)) {
                        builder.set(CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_EFFECT_MODE_OFF)
                    }
                    if (supportedKeys.contains(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION)) {
                        val range = cameraCharacteristics.get(
                            CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE,
                        )
                        if (range != null && range.contains(0)) {
                            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0)
                        }
                    }
                }
            }.getOrDefault(false)
        }

        // Lock exposure and white balance once they have settled, or after a timeout.
        val elapsedMs = SystemClock.elapsedRealtime() - startedAt
        // A state counts only after 500 ms, and after 3,000 ms any state counts. For example, AE
        // CONVERGED at 200 ms waits, CONVERGED at 600 ms locks, and SEARCHING at 3,000 ms locks
        // anyway; a null state can settle only by the timeout.
        val timedOut = elapsedMs >= 3_000L
        val autoExposureState = result.get(CaptureResult.CONTROL_AE_STATE)
        val whiteBalanceState = result.get(CaptureResult.CONTROL_AWB_STATE)
        val warmedUp = elapsedMs >= 500L
        val autoExposureSettled = warmedUp && (
            timedOut ||
                autoExposureState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                autoExposureState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED ||
                autoExposureState == CaptureResult.CONTROL_AE_STATE_LOCKED
            )
        val whiteBalanceSettled = warmedUp && (
            timedOut ||
                whiteBalanceState == CaptureResult.CONTROL_AWB_STATE_CONVERGED ||
                whiteBalanceState == CaptureResult.CONTROL_AWB_STATE_LOCKED
            )
        // The flag is set before the attempt, so an unsupported or rejected lock is logged and not
        // retried for this session.
        if (!exposureLockApplied && autoExposureSettled) {
            exposureLockApplied = true
            applyCameraLock(
                source = source,
                supported = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) == true,
                key = CaptureRequest.CONTROL_AE_LOCK,
                name = "exposure",
            )
        }
        if (!whiteBalanceLockApplied && whiteBalanceSettled) {
            whiteBalanceLockApplied = true
            applyCameraLock(
                source = source,
                supported = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE) == true,
                key = CaptureRequest.CONTROL_AWB_LOCK,
                name = "white balance",
            )
        }
    }
}

/**
 * Sets the key to true through setCustomRequest. check turns a false return into an exception, so
 * a rejection and a thrown error end in the same warning log.
 */
private fun applyCameraLock(
    source: Camera2Source,
    supported: Boolean,
    key: CaptureRequest.Key<Boolean>,
    name: String,
) {
    if (!supported) {
        Log.i("FixedCamera2Controls", "This camera does not support locking $name")
        return
    }
    runCatching {
        check(source.setCustomRequest { it.set(key, true) }) {
            "Camera did not accept $name lock"
        }
    }.onFailure { error ->
        Log.w(
            "FixedCamera2Controls",
            "Could not lock $name: ${error.message}",
        )
    }
}
