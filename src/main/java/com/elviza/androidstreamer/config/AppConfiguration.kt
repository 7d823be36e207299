/*
 * Holds one immutable snapshot of the streamer's settings, covering table identity, cameras,
 * audio, encoding and recording, plus the bounds and default for microphone volume.
 */
package com.elviza.androidstreamer.config

/**
 * As a data class it gets value equality and copy(), so one setting is changed by copying with
 * that field replaced; the first ten properties and checkRefreshSeconds have no defaults and must
 * always be passed.
 */
data class AppConfiguration(
    val platform: AppPlatform,
    val tableId: Long,
    val tableNumber: String,
    val tablePin: String,
    val tableAuthenticationCode: String,
    val cameraSource: CameraSource,
    val dualCameraSwap: Boolean,
    val primaryCameraZoom: Float,
    val secondaryCameraZoom: Float,
    val audioEnabled: Boolean,
    // Microphone volume in percent. Default 100 = full.
    val microphoneVolumePercent: Int = DEFAULT_MICROPHONE_VOLUME_PERCENT,
    val checkRefreshSeconds: Int,
    val cameraImageProfiles: Map<String, CameraImageSettings> = emptyMap(),
    val audioInput: AudioInputPreference = AudioInputPreference(),
    val audioSyncDelayProfiles: Map<String, Int> = emptyMap(),
    val primaryCameraMirrored: Boolean = false,
    val secondaryCameraMirrored: Boolean = false,
    val localScoreEnabled: Boolean = true,
    val ipCamera: IpCameraSettings = IpCameraSettings(),
    val hevcEnabled: Boolean = true,
    val sixtyFpsEnabled: Boolean = true,
    val mainCameraName: String = "",
    val extraCameras: List<ExtraCamera> = emptyList(),
    val multiCameraMode: MultiCameraMode = MultiCameraMode.ON_DEMAND,
    val localRecordingEnabled: Boolean = false,
    val pictureAdjustment: PictureAdjustment = PictureAdjustment(),
)

/**
 * Lower end of the microphone volume range, where 0 percent is silence.
 */
const val MIN_MICROPHONE_VOLUME_PERCENT = 0

/**
 * Upper end, twice the default of 100, so volume can be raised up to double the full level.
 */
const val MAX_MICROPHONE_VOLUME_PERCENT = 200

const val DEFAULT_MICROPHONE_VOLUME_PERCENT = 100
