/*
 * Persists an AppConfiguration as JSON encrypted with AES-GCM under a key held in the Android
 * keystore, keeping the Base64 ciphertext and IV in private shared preferences. save() serialises
 * every field, clamping numeric values, encrypts through encrypt() and secretKey(), and commits.
 * load() reads back through decode(), which decrypts, parses with defaults and clamps, and rejects
 * configurations without a positive table id, PIN and authentication code. isPermanent() sorts
 * failures: permanent ones wipe the preferences and the key, while transient ones are retried once
 * and then answered from lastLoaded, a companion field shared by every instance. A separate flag,
 * set on each save and cleared by disableAuthenticationCodeInjection(), tells callers whether to
 * inject the authentication code.
 */
package com.elviza.androidstreamer.config

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class AppConfigurationStore(context: Context) {

    /**
     * All stored state lives in this one preferences file: the ciphertext, its IV and the
     * injection flag. clear() empties it whole.
     */
    private val preferences = context.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE,
    )

    // Tries twice, pausing briefly after the first transient failure. A permanent
    // failure wipes the stored configuration and the key; if both attempts fail
    // transiently, the last configuration held in memory is returned.
    fun load(): AppConfiguration? {
        // A null result from decode() counts as success and is returned at once without a retry;
        // this happens when nothing is stored or the table fields are invalid. It also sets
        // lastLoaded to null. The return inside the lambda leaves load() itself, because
        // runCatching and onSuccess are inline.
        repeat(2) { attempt ->
            runCatching { decode() }
                .onSuccess { loaded ->
                    lastLoaded = loaded
                    return loaded
                }
                .onFailure { error ->
                    if (isPermanent(error)) {
                        // Corrupt data or a lost key would fail the same way on every later load.
                        // The payload is therefore dropped together with the key, so the next
                        // save() starts on a fresh key.
                        clear()
                        resetKey()
                        return null
                    }
                }
            // Only the first attempt is followed by the pause. After a second transient failure
            // the loop ends and the cached value is used, so the worst case waits once for
            // TRANSIENT_RETRY_MS.
            if (attempt == 0) Thread.sleep(TRANSIENT_RETRY_MS)
        }
        return lastLoaded
    }

    /**
     * Walks the exception and at most seven of its causes, eight throwables in all. Tag
     * mismatches, invalidated or unrecoverable keys, malformed JSON and argument errors such as
     * bad Base64 count as permanent. NumberFormatException also counts, as a subclass of
     * IllegalArgumentException. Anything else is treated as transient and retried by load().
     */
    private fun isPermanent(error: Throwable): Boolean =
        generateSequence(error) { it.cause }.take(8).any {
            it is AEADBadTagException ||
                it is KeyPermanentlyInvalidatedException ||
                it is UnrecoverableKeyException ||
                it is JSONException ||
                it is IllegalArgumentException
        }

    private fun decode(): AppConfiguration? {
        // Either entry missing means nothing has been saved, so null is returned without touching
        // the keystore.
        val encodedPayload = preferences.getString(KEY_PAYLOAD, null) ?: return null
        val iv = preferences.getString(KEY_IV, null) ?: return null
        // The stored IV and the 128-bit tag length must match what encrypt() produced. GCM checks
        // the tag in doFinal and throws AEADBadTagException when the data or the key differ.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            secretKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(iv, Base64.NO_WRAP)),
        )
        val payload = cipher.doFinal(Base64.decode(encodedPayload, Base64.NO_WRAP))
        val json = JSONObject(payload.toString(Charsets.UTF_8))
        // Fields read with get* are required: they throw JSONException when missing, which
        // isPermanent() treats as corruption. Fields read with opt* fall back to defaults. Unknown
        // enum names fall back too: optString gives an empty string for a missing key, valueOf
        // rejects it, and getOrDefault supplies SNOOKER_ON, AUTO or ON_DEMAND. Numbers are
        // clamped, so a stored zoom of 5.0 reads as 3.0 and 0.5 as 1.0, and a refresh of 60 reads
        // as 30.
        val configuration = AppConfiguration(
            platform = json.optString("platform")
                .let { runCatching { AppPlatform.valueOf(it) }.getOrDefault(AppPlatform.SNOOKER_ON) },
            tableId = json.getLong("tableId"),
            tableNumber = json.getString("tableNumber"),
            tablePin = json.getString("tablePin"),
            tableAuthenticationCode = json.getString("tableAuthenticationCode"),
            cameraSource = json.getString("cameraSource")
                .let { value -> runCatching { CameraSource.valueOf(value) }.getOrDefault(CameraSource.AUTO) },
            dualCameraSwap = json.optBoolean("dualCameraSwap", false),
            primaryCameraZoom = json.optDouble("primaryCameraZoom", DEFAULT_CAMERA_ZOOM.toDouble())
                .toFloat()
                .coerceIn(MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM),
            secondaryCameraZoom = json.optDouble("secondaryCameraZoom", DEFAULT_CAMERA_ZOOM.toDouble())
                .toFloat()
                .coerceIn(MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM),
            audioEnabled = json.optBoolean("audioEnabled", false),
            // Microphone volume 0-200%
            microphoneVolumePercent = json.optInt("microphoneVolumePercent", DEFAULT_MICROPHONE_VOLUME_PERCENT).coerceIn(MIN_MICROPHONE_VOLUME_PERCENT, MAX_MICROPHONE_VOLUME_PERCENT),
            checkRefreshSeconds = json.optInt(
                "checkRefreshSeconds",
                DEFAULT_CHECK_REFRESH_SECONDS,
            ).coerceIn(MIN_CHECK_REFRESH_SECONDS, MAX_CHECK_REFRESH_SECONDS),
            cameraImageProfiles = readCameraImageProfiles(json.optJSONObject("cameraImageProfiles")),
            audioInput = readAudioInput(json.optJSONObject("audioInput")),
            audioSyncDelayProfiles = readAudioSyncDelayProfiles(json.optJSONObject("audioSyncDelayProfiles")),
            primaryCameraMirrored = json.optBoolean("primaryCameraMirrored", false),
            secondaryCameraMirrored = json.optBoolean("secondaryCameraMirrored", false),
            localScoreEnabled = json.optBoolean("localScoreEnabled", true),
            hevcEnabled = json.optBoolean("hevcEnabled", true),
            sixtyFpsEnabled = json.optBoolean("sixtyFpsEnabled", true),
            mainCameraName = json.optString("mainCameraName").trim().take(MAX_CAMERA_NAME),
            extraCameras = readExtraCameras(json.optJSONArray("extraCameras")),
            multiCameraMode = json.optString("multiCameraMode")
                .let { value ->
                    runCatching { MultiCameraMode.valueOf(value) }
                        .getOrDefault(MultiCameraMode.ON_DEMAND)
                },
            localRecordingEnabled = json.optBoolean("localRecordingEnabled", false),
            pictureAdjustment = readPictureAdjustment(json.optJSONObject("pictureAdjustment")),
            ipCamera = json.optJSONObject("ipCamera")?.let { value ->
                IpCameraSettings(
                    address = value.optString("address"),
                    username = value.optString("username"),
                    password = value.optString("password"),
                    useCameraAudio = value.optBoolean("useCameraAudio"),
                    correctedViewConfirmed = value.optBoolean("correctedViewConfirmed"),
                    preferTcp = value.optBoolean("preferTcp", true),
                    certificateSha256 = value.optString("certificateSha256"),
                )
            } ?: IpCameraSettings(),
        )
        // A decrypted configuration without a positive table id, a PIN or an authentication code
        // yields null. The stored data is kept, and load() caches and returns that null.
        return configuration.takeIf {
            it.tableId > 0L &&
                it.tablePin.isNotBlank() &&
                it.tableAuthenticationCode.isNotBlank()
        }
    }

    fun save(configuration: AppConfiguration) {
        // Values are clamped again on write with the same ranges decode() uses, so a round trip
        // gives the same numbers.
        val json = JSONObject()
            .put("platform", configuration.platform.name)
            .put("tableId", configuration.tableId)
            .put("tableNumber", configuration.tableNumber)
            .put("tablePin", configuration.tablePin)
            .put("tableAuthenticationCode", configuration.tableAuthenticationCode)
            .put("cameraSource", configuration.cameraSource.name)
            .put("dualCameraSwap", configuration.dualCameraSwap)
            .put("primaryCameraZoom", configuration.primaryCameraZoom.coerceIn(MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM))
            .put("secondaryCameraZoom", configuration.secondaryCameraZoom.coerceIn(MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM))
            .put("cameraImageProfiles", writeCameraImageProfiles(configuration.cameraImageProfiles))
            .put("audioEnabled", configuration.audioEnabled)
            .put("microphoneVolumePercent", configuration.microphoneVolumePercent.coerceIn(MIN_MICROPHONE_VOLUME_PERCENT, MAX_MICROPHONE_VOLUME_PERCENT))
            .put("checkRefreshSeconds", configuration.checkRefreshSeconds.coerceIn(MIN_CHECK_REFRESH_SECONDS, MAX_CHECK_REFRESH_SECONDS))
            .put("audioInput", writeAudioInput(configuration.audioInput))
            .put("audioSyncDelayProfiles", writeAudioSyncDelayProfiles(configuration.audioSyncDelayProfiles))
            .put("primaryCameraMirrored", configuration.primaryCameraMirrored)
            .put("secondaryCameraMirrored", configuration.secondaryCameraMirrored)
            .put("localScoreEnabled", configuration.localScoreEnabled)
            .put("hevcEnabled", configuration.hevcEnabled)
            .put("sixtyFpsEnabled", configuration.sixtyFpsEnabled)
            .put("mainCameraName", configuration.mainCameraName)
            .put("extraCameras", writeExtraCameras(configuration.extraCameras))
            .put("multiCameraMode", configuration.multiCameraMode.name)
            .put("localRecordingEnabled", configuration.localRecordingEnabled)
            .put("pictureAdjustment", writePictureAdjustment(configuration.pictureAdjustment))
            .put(
                "ipCamera",
                JSONObject()
                    .put("address", configuration.ipCamera.address)
                    .put("username", configuration.ipCamera.username)
                    .put("password", configuration.ipCamera.password)
                    .put("useCameraAudio", configuration.ipCamera.useCameraAudio)
                    .put("correctedViewConfirmed", configuration.ipCamera.correctedViewConfirmed)
                    .put("preferTcp", configuration.ipCamera.preferTcp)
                    .put("certificateSha256", configuration.ipCamera.certificateSha256),
            )

        // If the second attempt also fails, the exception propagates to the caller and nothing is
        // written to preferences.
        val (payload, iv) = runCatching { encrypt(json.toString()) }.getOrElse {
            // The key may be unusable; regenerate it and try once more.
            resetKey()
            encrypt(json.toString())
        }
        // commit() writes synchronously, so the new ciphertext is on disk before lastLoaded is
        // updated. The injection flag is set back to true on every save, undoing any earlier
        // disableAuthenticationCodeInjection().
        preferences.edit()
            .putString(KEY_PAYLOAD, Base64.encodeToString(payload, Base64.NO_WRAP))
            .putString(KEY_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
            .putBoolean(KEY_INJECT_AUTHENTICATION_CODE, true)
            .commit()
        lastLoaded = configuration
    }

    /**
     * Defaults to true when the flag is absent, as after clear().
     */
    fun shouldInjectAuthenticationCode(): Boolean =
        preferences.getBoolean(KEY_INJECT_AUTHENTICATION_CODE, true)

    // Extra cameras occupy slots 1-3. Entries with an unknown source, an
    // out-of-range slot or an already used slot are skipped.
    private fun readExtraCameras(array: JSONArray?): List<ExtraCamera> {
        val result = mutableListOf<ExtraCamera>()
        array ?: return result
        for (index in 0 until array.length()) {
            val value = array.optJSONObject(index) ?: continue
            // Non-object elements and missing or unknown source names skip the entry. An empty
            // source string fails valueOf and becomes null.
            val source = value.optString("source")
                .let { runCatching { ExtraCameraSource.valueOf(it) }.getOrNull() }
                ?: continue
            val slot = value.optInt("slot", 0)
            // When slots repeat, the first entry in array order wins. For example, slots 2, 2, 5,
            // 1 keep the first 2 and the 1, and the final sort returns slots 1 and 2.
            if (slot !in 1..3 || result.any { it.slot == slot }) continue
            val ip = value.optJSONObject("ip")
            result += ExtraCamera(
                slot = slot,
                name = value.optString("name").trim().take(MAX_CAMERA_NAME),
                source = source,
                usbKey = value.optString("usbKey").trim(),
                zoom = value.optDouble("zoom", 1.0)
                    .toFloat()
                    .coerceIn(MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM),
                mirrored = value.optBoolean("mirrored", false),
                ip = ip?.let {
                    // Camera audio is never taken from extra IP cameras: useCameraAudio is forced
                    // to false here, and writeExtraCameras() does not store it. A missing ip
                    // object gives default settings.
                    IpCameraSettings(
                        address = it.optString("address"),
                        username = it.optString("username"),
                        password = it.optString("password"),
                        useCameraAudio = false,
                        correctedViewConfirmed = it.optBoolean("correctedViewConfirmed"),
                        preferTcp = it.optBoolean("preferTcp", true),
                        certificateSha256 = it.optString("certificateSha256"),
                    )
                } ?: IpCameraSettings(),
            )
        }
        return result.sortedBy { it.slot }
    }

    /**
     * Writes cameras as given without checking slots; readExtraCameras() filters bad or repeated
     * slots on the next load. Only zoom is clamped here.
     */
    private fun writeExtraCameras(cameras: List<ExtraCamera>): JSONArray {
        val array = JSONArray()
        for (camera in cameras) {
            array.put(
                JSONObject()
                    .put("slot", camera.slot)
                    .put("name", camera.name)
                    .put("source", camera.source.name)
                    .put("usbKey", camera.usbKey)
                    .put("zoom", camera.zoom.coerceIn(MIN_CAMERA_ZOOM, MAX_CAMERA_ZOOM))
                    .put("mirrored", camera.mirrored)
                    .put(
                        "ip",
                        JSONObject()
                            .put("address", camera.ip.address)
                            .put("username", camera.ip.username)
                            .put("password", camera.ip.password)
                            .put("correctedViewConfirmed", camera.ip.correctedViewConfirmed)
                            .put("preferTcp", camera.ip.preferTcp)
                            .put("certificateSha256", camera.ip.certificateSha256),
                    ),
            )
        }
        return array
    }

    // Per-camera image control profiles. Missing or non-finite control values
    // are left out of the profile.
    private fun readCameraImageProfiles(json: JSONObject?): Map<String, CameraImageSettings> =
        buildMap {
            json ?: return@buildMap
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Non-object values are skipped. An object with no valid controls still yields a
                // profile, with an empty value map.
                val entryJson = json.optJSONObject(key) ?: continue
                val values = mutableMapOf<CameraImageControl, Double>()
                for (control in CameraImageControl.entries) {
                    // NaN as the default marks a missing or non-numeric control. The isFinite test
                    // then drops both those and stored infinities.
                    val value = entryJson.optDouble(control.name, Double.NaN)
                    if (value.isFinite()) values[control] = value
                }
                put(key, CameraImageSettings(values))
            }
        }

    private fun writeCameraImageProfiles(profiles: Map<String, CameraImageSettings>): JSONObject {
        val json = JSONObject()
        for ((key, settings) in profiles) {
            val entryJson = JSONObject()
            for ((control, value) in settings.values) {
                // JSONObject.put rejects NaN and infinite doubles with JSONException. Dropping
                // such values here keeps one bad control from failing the whole save.
                if (value.isFinite()) {
                    entryJson.put(control.name, value)
                }
            }
            json.put(key, entryJson)
        }
        return json
    }

    /**
     * A missing object gives AUTO, no product name and ordinal 0. A negative ordinal is raised to
     * 0.
     */
    private fun readAudioInput(json: JSONObject?): AudioInputPreference =
        AudioInputPreference(
            mode = json?.optString("mode")
                ?.let { runCatching { AudioInputMode.valueOf(it) }.getOrDefault(AudioInputMode.AUTO) }
                ?: AudioInputMode.AUTO,
            // A blank product name is treated as absent.
            usbProductName = json?.optString("usbProductName")?.trim()?.takeIf { it.isNotBlank() },
            usbOrdinal = json?.optInt("usbOrdinal", 0)?.coerceAtLeast(0) ?: 0,
        )

    /**
     * A null product name is written as an empty string, which readAudioInput() trims and turns
     * back into null, so the value stays absent across a round trip.
     */
    private fun writeAudioInput(input: AudioInputPreference): JSONObject =
        JSONObject()
            .put("mode", input.mode.name)
            .put("usbProductName", input.usbProductName ?: "")
            .put("usbOrdinal", input.usbOrdinal.coerceAtLeast(0))

    // Per-device audio sync delays in milliseconds, clamped to -5000..5000.
    private fun readAudioSyncDelayProfiles(json: JSONObject?): Map<String, Int> =
        buildMap {
            json ?: return@buildMap
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Int.MIN_VALUE is the sentinel for a value that optInt cannot read as a number,
                // and such keys are left out. The rest are clamped, so an entry beyond the upper
                // bound is stored as that bound.
                val value = json.optInt(key, Int.MIN_VALUE)
                if (value != Int.MIN_VALUE) {
                    put(key, value.coerceIn(MIN_AUDIO_SYNC_OFFSET_MS, MAX_AUDIO_SYNC_OFFSET_MS))
                }
            }
        }

    /**
     * Clamps with the same bounds as readAudioSyncDelayProfiles(), so write and read agree.
     */
    private fun writeAudioSyncDelayProfiles(profiles: Map<String, Int>): JSONObject {
        val json = JSONObject()
        for ((key, milliseconds) in profiles) {
            json.put(key, milliseconds.coerceIn(MIN_AUDIO_SYNC_OFFSET_MS, MAX_AUDIO_SYNC_OFFSET_MS))
        }
        return json
    }

    /**
     * commit() makes the change synchronous. The flag stays false only until the next save(),
     * which sets it to true again.
     */
    fun disableAuthenticationCodeInjection() {
        preferences.edit()
            .putBoolean(KEY_INJECT_AUTHENTICATION_CODE, false)
            .commit()
    }

    /**
     * Drops the in-memory cache and every preference, including the injection flag, but leaves the
     * keystore key; load() deletes that separately through resetKey(). apply() writes in the
     * background, unlike the commit() calls elsewhere.
     */
    fun clear() {
        lastLoaded = null
        preferences.edit().clear().apply()
    }

    /**
     * Initialising without an IV lets the keystore choose a fresh random one, which cipher.iv
     * returns. The ciphertext from doFinal carries the GCM tag at its end, and decode() needs both
     * to decrypt.
     */
    private fun encrypt(payload: String): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encryptedPayload = cipher.doFinal(payload.toByteArray(Charsets.UTF_8))
        return encryptedPayload to cipher.iv
    }

    /**
     * Reuses the key under KEY_ALIAS when present; otherwise it creates a 256-bit AES key for GCM
     * without padding inside the Android keystore. A new key cannot read anything encrypted under
     * a deleted one, which is why load() clears the payload when it resets the key.
     */
    private fun secretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE,
        )
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    /**
     * Errors are swallowed so that the cleanup in load() and the retry in save() carry on. After
     * deletion, the next secretKey() call generates a new key.
     */
    private fun resetKey() {
        runCatching {
            KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
                .takeIf { it.containsAlias(KEY_ALIAS) }
                ?.deleteEntry(KEY_ALIAS)
        }
    }

    private companion object {
        /**
         * Changing this name or KEY_ALIAS would strand existing data: the old ciphertext would no
         * longer be found, or could no longer be decrypted.
         */
        const val PREFERENCES = "androidstreamer_secure_configuration_v2"
        const val KEY_PAYLOAD = "payload"
        const val KEY_IV = "iv"
        const val DEFAULT_CAMERA_ZOOM = 1.0f
        const val MIN_CAMERA_ZOOM = 1.0f
        const val MAX_CAMERA_ZOOM = 3.0f
        const val KEY_INJECT_AUTHENTICATION_CODE = "inject_authentication_code"
        const val DEFAULT_CHECK_REFRESH_SECONDS = 15
        const val MIN_CHECK_REFRESH_SECONDS = 1
        const val MAX_CHECK_REFRESH_SECONDS = 30
        const val KEY_ALIAS = "elviza_androidstreamer_configuration"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
        /**
         * Pause between the two decode attempts in load().
         */
        const val TRANSIENT_RETRY_MS = 150L

        // Last configuration loaded or saved; returned by load() when the
        // keystore keeps failing transiently.
        @Volatile var lastLoaded: AppConfiguration? = null
    }
}
