/*
 * Converts the app configuration to and from the JSON exchanged with the web dashboard.
 * settingsJson flattens the current AppConfiguration into one object, reporting only whether
 * passwords are set. apply reads a request and lays each recognised field over the current
 * configuration, keeping current values for omitted, unparsable or out-of-range input. It settles
 * the source, IP camera, image profiles and extra-camera roster first, because later fields depend
 * on them, then copies everything at once and finally stores the audio sync offset under a key
 * taken from the new configuration. Rejected parts are reported as text in Applied.note rather
 * than thrown.
 */
package com.elviza.androidstreamer.config

import org.json.JSONArray
import org.json.JSONObject

object RemoteSettingsCodec {
    /**
     * Set form of the zoom levels so incoming zooms are checked by membership; a float that is not
     * exactly one of the levels is rejected.
     */
    private val ZOOM_LEVELS = CAMERA_ZOOM_LEVELS.toSet()
    /**
     * Matches either "usb:" followed by three colon-separated numbers of at most 6, 6 and 2
     * digits, or "builtin:" followed by 1 to 16 letters, digits, underscores, dots or hyphens. It
     * is used with matches, so the whole key must fit, and it checks both image-profile keys and
     * extra-camera USB keys.
     */
    private val CAMERA_KEY = Regex("usb:\\d{1,6}:\\d{1,6}:\\d{1,2}|builtin:[A-Za-z0-9_.\\-]{1,16}")

    /** Settings the web dashboard may receive. Secrets are never exposed. */
    fun settingsJson(configuration: AppConfiguration): JSONObject = JSONObject()
        .put("cameraSource", configuration.cameraSource.name)
        .put("dualCameraSwap", configuration.dualCameraSwap)
        .put("primaryCameraZoom", configuration.primaryCameraZoom)
        .put("secondaryCameraZoom", configuration.secondaryCameraZoom)
        .put("primaryCameraMirrored", configuration.primaryCameraMirrored)
        .put("secondaryCameraMirrored", configuration.secondaryCameraMirrored)
        .put("hevcEnabled", configuration.hevcEnabled)
        .put("sixtyFpsEnabled", configuration.sixtyFpsEnabled)
        .put("audioEnabled", configuration.audioEnabled)
        .put("microphoneVolumePercent", configuration.microphoneVolumePercent)
        .put("audioInput", JSONObject()
            .put("mode", configuration.audioInput.mode.name)
            .put("usbProductName", configuration.audioInput.usbProductName.orEmpty())
            .put("usbOrdinal", configuration.audioInput.usbOrdinal.coerceAtLeast(0)))
        .put("audioSyncOffsetMs",
            configuration.audioSyncDelayProfiles[audioSyncKey(configuration)] ?: 0)
        .put("localScoreEnabled", configuration.localScoreEnabled)
        .put("checkRefreshSeconds", configuration.checkRefreshSeconds)
        .put("cameraImage", JSONObject().apply {
            // Each stored profile becomes a nested object under its camera key, mapping control
            // names to levels. NaN and infinite levels are skipped because JSONObject.put rejects
            // non-finite doubles with a JSONException.
            configuration.cameraImageProfiles.forEach { (key, settings) ->
                val values = JSONObject()
                settings.values.forEach { (control, value) ->
                    if (value.isFinite()) {
                        values.put(control.name, value.toDouble())
                    }
                }
                // A profile whose levels were all non-finite is still written, as an empty object.
                put(key, values)
            }
        })
        // Capture sources. The IP-camera password is never sent back.
        .put("ipCamera", JSONObject()
            .put("address", configuration.ipCamera.address)
            .put("username", configuration.ipCamera.username)
            .put("passwordSet", configuration.ipCamera.password.isNotEmpty())
            .put("useCameraAudio", configuration.ipCamera.useCameraAudio)
            .put("correctedViewConfirmed", configuration.ipCamera.correctedViewConfirmed)
            .put("preferTcp", configuration.ipCamera.preferTcp)
            .put("certificateSha256", configuration.ipCamera.certificateSha256))
        .put("mainCameraName", configuration.mainCameraName)
        .put("multiCameraMode", configuration.multiCameraMode.name)
        .put("localRecordingEnabled", configuration.localRecordingEnabled)
        .put("pictureAdjustment", writePictureAdjustment(configuration.pictureAdjustment))
        .put("cameras", JSONArray().apply {
            // Cameras are listed by ascending slot whatever the stored order, and each IP block
            // reports passwordSet instead of the password, as the main ipCamera block does.
            configuration.extraCameras.sortedBy { it.slot }.forEach { camera ->
                put(JSONObject()
                    .put("slot", camera.slot)
                    .put("name", camera.name)
                    .put("source", camera.source.name)
                    .put("usbKey", camera.usbKey)
                    .put("zoom", camera.zoom)
                    .put("mirrored", camera.mirrored)
                    .put("ip", JSONObject()
                        .put("address", camera.ip.address)
                        .put("username", camera.ip.username)
                        .put("passwordSet", camera.ip.password.isNotEmpty())
                        .put("preferTcp", camera.ip.preferTcp)
                        .put("certificateSha256", camera.ip.certificateSha256)))
            }
        })

    /**
     * Result of apply: the merged configuration plus a note made of one sentence per rejected
     * part, empty when everything was accepted.
     */
    data class Applied(
        val configuration: AppConfiguration,
        val note: String,
    )

    /** Applies the settings in the request on top of the current configuration. */
    fun apply(current: AppConfiguration, wanted: JSONObject): Applied {
        // One sentence per rejected part; they are joined with spaces and cut to 250 characters on
        // return.
        val notes = mutableListOf<String>()
        // An absent, empty or unknown name makes valueOf throw, which keeps the current source.
        val requestedSource = runCatching {
            CameraSource.valueOf(wanted.optString("cameraSource"))
        }.getOrDefault(current.cameraSource)
        // Darts dual-camera sources are only accepted on the Darts Game On platform.
        val source = if (requestedSource.isDartsDualCamera() &&
            current.platform != AppPlatform.DARTS_GAME_ON
        ) {
            // A Darts dual source requested on another platform leaves the current source in place
            // silently, with no note.
            current.cameraSource
        } else {
            requestedSource
        }
        // Any unusable audioInput, meaning an unknown mode or USB without a product name, yields
        // null here so the elvis below keeps the current preference.
        val audioInput = wanted.optJSONObject("audioInput")?.let { input ->
            val mode = runCatching {
                AudioInputMode.valueOf(input.optString("mode"))
            }.getOrNull() ?: return@let null
            if (mode != AudioInputMode.USB) {
                AudioInputPreference(mode)
            } else {
                // The product name is trimmed and cut to 160 characters; the ordinal is clamped,
                // so 150 becomes 99 and -3 becomes 0.
                val productName = input.optString("usbProductName").trim().take(160)
                if (productName.isBlank()) null
                else AudioInputPreference(
                    AudioInputMode.USB,
                    productName,
                    input.optInt("usbOrdinal", 0).coerceIn(0, 99),
                )
            }
        } ?: current.audioInput

        // The whole ipCamera object is optional; omitted fields keep their current values.
        var ipCamera = current.ipCamera
        // Each field defaults to its current value, so a request carrying only {"preferTcp":
        // false} changes just that flag.
        wanted.optJSONObject("ipCamera")?.let { ipJson ->
            // An omitted password keeps the current one.
            val candidate = IpCameraSettings(
                address = ipJson.optString("address", current.ipCamera.address).trim(),
                username = ipJson.optString("username", current.ipCamera.username).trim(),
                password = if (ipJson.has("password")) ipJson.optString("password")
                else current.ipCamera.password,
                useCameraAudio = ipJson.optBoolean(
                    "useCameraAudio", current.ipCamera.useCameraAudio
                ),
                correctedViewConfirmed = ipJson.optBoolean(
                    "correctedViewConfirmed", current.ipCamera.correctedViewConfirmed
                ),
                preferTcp = ipJson.optBoolean("preferTcp", current.ipCamera.preferTcp),
                certificateSha256 = ipJson.optString(
                    "certificateSha256", current.ipCamera.certificateSha256
                ),
            )
            // Without an address (and while the IP camera is not the source) the
            // settings are stored unvalidated, with camera audio and the pinned
            // certificate cleared; otherwise they must validate.
            val validation = if (candidate.address.isEmpty() &&
                source != CameraSource.IP_CAMERA
            ) {
                // This path lets a blank address be saved without passing validated(), but only
                // while the chosen source is not the IP camera.
                Result.success(candidate.copy(useCameraAudio = false, certificateSha256 = ""))
            } else {
                runCatching { candidate.validated() }
            }
            // On success the result replaces the IP settings. On failure ipCamera keeps its
            // current value and the note carries the exception message, or ends with a full stop
            // when the message is blank.
            validation.getOrNull()?.let { ipCamera = it }
            validation.exceptionOrNull()?.let { cause ->
                notes += "The IP camera settings were not applied" +
                    (cause.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ".")
            }
        }

        // Switching to the IP camera needs valid settings; otherwise the current source stays.
        val effectiveSource = if (source == CameraSource.IP_CAMERA) {
            // ipCamera here is either the newly accepted settings or the unchanged current ones,
            // so selecting the IP camera without valid settings in either keeps the previous
            // source and adds a note.
            runCatching { ipCamera.validated() }.fold(
                onSuccess = { source },
                onFailure = {
                    notes += "The camera source was not changed: the IP camera has no valid address."
                    current.cameraSource
                },
            )
        } else source

        // Per-camera image adjustment: keys that are not camera identities are
        // ignored, and non-finite levels are left out.
        var cameraImageProfiles = current.cameraImageProfiles
        // Profiles are merged into the current map. A key in the request replaces its whole entry,
        // and stored keys not in the request stay. A key whose value is not an object, or that
        // fails CAMERA_KEY, is skipped.
        wanted.optJSONObject("cameraImage")?.let { profiles ->
            val next = current.cameraImageProfiles.toMutableMap()
            for (key in profiles.keys()) {
                val values = profiles.optJSONObject(key) ?: continue
                if (!CAMERA_KEY.matches(key)) continue
                val levels = mutableMapOf<CameraImageControl, Double>()
                for (control in CameraImageControl.entries) {
                    // A missing or non-numeric control reads as NaN and is dropped, so the new
                    // entry holds only the controls that were sent.
                    val value = values.optDouble(control.name, Double.NaN)
                    if (value.isFinite()) levels[control] = value
                }
                next[key] = CameraImageSettings(levels)
            }
            cameraImageProfiles = next
        }

        // Replace the extra-camera roster as a whole. It is optional; omitting
        // the key leaves the roster untouched.
        var extraCameras = current.extraCameras
        // Unlike image profiles, the roster is rebuilt only from the array: a slot absent from the
        // array is removed even if it existed before, and an empty array clears every extra
        // camera.
        wanted.optJSONArray("cameras")?.let { array ->
            val merged = mutableListOf<ExtraCamera>()
            for (i in 0 until array.length()) {
                val entry = array.optJSONObject(i) ?: continue
                // Only slots 1 to 3 are kept, and the first entry for a slot wins; later
                // duplicates are ignored.
                val slot = entry.optInt("slot", 0)
                if (slot !in 1..3) {
                    continue
                }
                if (merged.any { it.slot == slot }) {
                    continue
                }
                // An unknown source kind drops the entry altogether, which removes that slot.
                val sourceKind = runCatching {
                    ExtraCameraSource.valueOf(entry.optString("source"))
                }.getOrNull() ?: continue
                // Labels are offset by one, so slot 1 is called "Camera 2"; the label appears in
                // notes and serves as the default name.
                val label = "Camera ${slot + 1}"
                val usbKey = entry.optString("usbKey").trim()
                // A USB entry whose key fails CAMERA_KEY keeps the slot's previous camera, if
                // there is one, instead of dropping the slot.
                if (sourceKind == ExtraCameraSource.USB && !CAMERA_KEY.matches(usbKey)) {
                    notes += "$label was not changed: no USB camera was chosen."
                    current.extraCameras.find { it.slot == slot }?.let(merged::add)
                    continue
                }
                val existing = current.extraCameras.find { it.slot == slot }
                // IP settings are built fresh from the entry rather than merged with the stored
                // ones, except for the password; a missing preferTcp defaults to true.
                val ip = if (sourceKind == ExtraCameraSource.IP_CAMERA) {
                    val ipJson = entry.optJSONObject("ip") ?: JSONObject()
                    val candidate = runCatching {
                        IpCameraSettings(
                            address = ipJson.optString("address").trim(),
                            username = ipJson.optString("username").trim(),
                            // An omitted password keeps the one saved for this slot.
                            password = if (ipJson.has("password")) {
                                ipJson.optString("password")
                            } else {
                                existing?.ip?.password.orEmpty()
                            },
                            preferTcp = ipJson.optBoolean("preferTcp", true),
                            certificateSha256 = ipJson.optString("certificateSha256"),
                            // Camera audio and corrected view keep their defaults.
                        ).validated()
                    }
                    // On failure the note is added and the slot's existing camera, if any, is
                    // carried over before continue skips the new entry.
                    candidate.onFailure { cause ->
                        notes += "$label was not changed" +
                            (cause.message?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: ".")
                        existing?.let(merged::add)
                    }.getOrNull() ?: continue
                } else {
                    // Non-IP sources store default IP settings, which discards any saved for the
                    // slot before.
                    IpCameraSettings()
                }
                // The name is trimmed, cut to MAX_CAMERA_NAME and replaced by the label when
                // blank. The USB key is cleared for non-USB sources. A zoom not among the levels
                // falls back to 1.0, so 1.3 becomes 1.0 unless 1.3 is a supported level.
                merged += ExtraCamera(
                    slot = slot,
                    name = entry.optString("name").trim().take(MAX_CAMERA_NAME).ifBlank { label },
                    source = sourceKind,
                    usbKey = if (sourceKind == ExtraCameraSource.USB) usbKey else "",
                    zoom = entry.optDouble("zoom", 1.0)
                        .toFloat()
                        .takeIf { it in ZOOM_LEVELS }
                        ?: 1.0f,
                    mirrored = entry.optBoolean("mirrored", false),
                    ip = ip,
                )
            }
            // Sorting keeps the roster ordered by slot whatever order the request used.
            extraCameras = merged.sortedBy { it.slot }
        }

        // Second-camera fields survive only with a Darts dual source. Otherwise swap and secondary
        // mirroring become false and secondary zoom becomes 1, whatever the request says.
        var configuration = current.copy(
            cameraSource = effectiveSource,
            dualCameraSwap = effectiveSource.isDartsDualCamera() &&
                wanted.optBoolean("dualCameraSwap", current.dualCameraSwap),
            // A zoom value that is not one of the supported levels keeps the current level.
            primaryCameraZoom = wanted.optDouble("primaryCameraZoom", Double.NaN)
                .toFloat()
                .takeIf { it in ZOOM_LEVELS }
                ?: current.primaryCameraZoom,
            secondaryCameraZoom = if (effectiveSource.isDartsDualCamera()) {
                // A missing key reads as NaN, which converts to a Float NaN that is never in the
                // set, so omitted or unsupported zooms keep the current level.
                wanted.optDouble("secondaryCameraZoom", Double.NaN)
                    .toFloat()
                    .takeIf { it in ZOOM_LEVELS }
                    ?: current.secondaryCameraZoom
            } else {
                1f
            },
            audioEnabled = wanted.optBoolean("audioEnabled", current.audioEnabled),
            ipCamera = ipCamera,
            microphoneVolumePercent = wanted.optInt(
                "microphoneVolumePercent",
                current.microphoneVolumePercent,
            ).coerceIn(MIN_MICROPHONE_VOLUME_PERCENT, MAX_MICROPHONE_VOLUME_PERCENT),
            audioInput = audioInput,
            localScoreEnabled = wanted.optBoolean("localScoreEnabled", current.localScoreEnabled),
            checkRefreshSeconds =
                wanted.optInt("checkRefreshSeconds", current.checkRefreshSeconds).coerceIn(1, 30),
            cameraImageProfiles = cameraImageProfiles,
            hevcEnabled = wanted.optBoolean("hevcEnabled", current.hevcEnabled),
            sixtyFpsEnabled = wanted.optBoolean("sixtyFpsEnabled", current.sixtyFpsEnabled),
            primaryCameraMirrored =
                wanted.optBoolean("primaryCameraMirrored", current.primaryCameraMirrored),
            secondaryCameraMirrored = effectiveSource.isDartsDualCamera() &&
                wanted.optBoolean("secondaryCameraMirrored", current.secondaryCameraMirrored),
            mainCameraName = if (wanted.has("mainCameraName")) {
                // Sending the key with a blank string clears the name, while omitting the key
                // keeps it.
                wanted.optString("mainCameraName").trim().take(MAX_CAMERA_NAME)
            } else {
                current.mainCameraName
            },
            extraCameras = extraCameras,
            multiCameraMode = runCatching {
                // An absent or unknown mode keeps the current one.
                MultiCameraMode.valueOf(wanted.optString("multiCameraMode"))
            }.getOrDefault(current.multiCameraMode),
            localRecordingEnabled =
                wanted.optBoolean("localRecordingEnabled", current.localRecordingEnabled),
            pictureAdjustment = readPictureAdjustment(
                wanted.optJSONObject("pictureAdjustment"),
                current.pictureAdjustment,
            ),
        )
        // This runs after the copy so the key reflects the new source, audio input and IP audio
        // flag. An offset sent together with a source change is therefore stored for the new
        // source, and only that one profile entry is replaced.
        if (wanted.has("audioSyncOffsetMs")) {
            val offset = wanted.optInt("audioSyncOffsetMs", 0).coerceIn(MIN_AUDIO_SYNC_OFFSET_MS, MAX_AUDIO_SYNC_OFFSET_MS)
            configuration = configuration.copy(
                audioSyncDelayProfiles = configuration.audioSyncDelayProfiles +
                    (audioSyncKey(configuration) to offset)
            )
        }
        // Notes longer than 250 characters are cut, possibly mid-sentence.
        return Applied(configuration, notes.joinToString(" ").take(250))
    }

    /**
     * An IP camera using its own audio shares one fixed key, and every other case is keyed by
     * audioSyncProfileKey from the source and audio input. settingsJson reads with the same key
     * and reports 0 when none is stored.
     */
    private fun audioSyncKey(configuration: AppConfiguration): String =
        if (configuration.cameraSource == CameraSource.IP_CAMERA &&
            configuration.ipCamera.useCameraAudio
        ) "IP_CAMERA|CAMERA_AUDIO"
        else audioSyncProfileKey(configuration.cameraSource, configuration.audioInput)
}
