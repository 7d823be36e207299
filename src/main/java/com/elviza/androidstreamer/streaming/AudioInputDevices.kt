/*
 * Builds the operator's list of audio inputs and maps a saved choice back to a live input device.
 * The options and resolve methods both sort USB inputs by product name and then device id. A USB
 * preference's ordinal counts devices with the same name in that order, so both must keep the same
 * sort for a saved ordinal to reach the same device. A saved USB choice stays in the list even
 * when nothing connected matches it.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.AudioInputMode
import com.elviza.androidstreamer.config.AudioInputPreference

/** Build the operator list from live `AudioManager.getDevices(INPUTS)`. */
object AudioInputDevices {
    fun options(context: Context, saved: AudioInputPreference): List<AudioInputOption> {
        val usb = usbInputs(context)
        val list = buildList {
            add(AudioInputOption(AudioInputPreference(AudioInputMode.AUTO), AppText.get(R.string.ad_auto)))
            add(AudioInputOption(AudioInputPreference(AudioInputMode.TABLET), AppText.get(R.string.ad_device_mic)))
            usb.forEachIndexed { index, device ->
                val product = productName(device)
                // For example, two inputs both named "Mic A" get ordinals 0 and 1 and suffixes "
                // 1" and " 2". An input with a unique name gets no suffix.
                val sameNameCount = usb.count { productName(it) == product }
                val ordinal = usb.take(index).count { productName(it) == product }
                val suffix = if (sameNameCount > 1) " ${ordinal + 1}" else ""
                add(
                    AudioInputOption(
                        AudioInputPreference(AudioInputMode.USB, product, ordinal),
                        AppText.get(R.string.ad_usb_mic_numbered, suffix, product)
                    )
                )
            }
        }.toMutableList()

        // Preferences compare by mode, product name and ordinal, so a disconnected saved USB
        // choice is appended here and the operator still sees what was selected.
        if (saved.mode == AudioInputMode.USB && list.none { it.preference == saved }) {
            val product = saved.usbProductName ?: AppText.get(R.string.ad_not_connected)
            list.add(AudioInputOption(saved, AppText.get(R.string.ad_saved_usb, product)))
        }
        return list
    }

    fun resolve(context: Context, preference: AudioInputPreference): AudioDeviceInfo? {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
        val all = manager.getDevices(AudioManager.GET_DEVICES_INPUTS).filter { it.isSource }
        val usb = all.filter(::isUsbInput).sortedWith(compareBy<AudioDeviceInfo>({ productName(it) }, { it.id }))
        return when (preference.mode) {
            // AUTO takes the first USB input in the sorted order, then the built-in mic, and
            // returns null if there is neither.
            AudioInputMode.AUTO -> usb.firstOrNull() ?: all.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            AudioInputMode.TABLET -> all.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
            AudioInputMode.USB -> {
                // A missing name becomes empty, which never matches because productName falls back
                // to a non-blank string. Both sides are trimmed, so they compare equally.
                val name = preference.usbProductName?.trim().orEmpty()
                // A negative ordinal is treated as 0. An ordinal past the matching devices yields
                // null.
                usb.filter { productName(it) == name }.getOrNull(preference.usbOrdinal.coerceAtLeast(0))
            }
        }
    }

    fun requestedLabel(context: Context, preference: AudioInputPreference): String =
        when (preference.mode) {
            // This queries the live devices on every call, so the label follows whatever AUTO
            // would pick right now.
            AudioInputMode.AUTO ->
                resolve(context, preference)?.let(::labelForDevice) ?: AppText.get(R.string.ad_none_available)
            AudioInputMode.TABLET -> AppText.get(R.string.ad_device_mic)
            // This is built only from the saved name, whether or not that device is connected.
            AudioInputMode.USB ->
                preference.usbProductName?.takeIf(String::isNotBlank)
                    ?.let { AppText.get(R.string.ad_usb_mic_named, it) }
                    ?: AppText.get(R.string.ad_selected_usb)
        }

    fun labelForDevice(device: AudioDeviceInfo): String =
        when {
            isUsbInput(device) -> AppText.get(R.string.ad_usb_mic_named, productName(device))
            device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC -> AppText.get(R.string.ad_device_mic)
            else -> productName(device)
        }

    /**
     * TYPE_USB_HEADSET is only checked on API 26 and later.
     */
    fun isUsbInput(device: AudioDeviceInfo): Boolean =
        device.isSource &&
            (device.type == AudioDeviceInfo.TYPE_USB_DEVICE ||
                device.type == AudioDeviceInfo.TYPE_USB_ACCESSORY ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && device.type == AudioDeviceInfo.TYPE_USB_HEADSET)

    private fun usbInputs(context: Context): List<AudioDeviceInfo> {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return emptyList()
        return manager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter(::isUsbInput)
            .sortedWith(compareBy<AudioDeviceInfo>({ productName(it) }, { it.id }))
    }

    /**
     * Unnamed devices all share the fallback name, so they are numbered together as one name
     * group.
     */
    private fun productName(device: AudioDeviceInfo): String =
        device.productName?.toString()?.trim()?.takeIf(String::isNotBlank)
            ?: AppText.get(R.string.ad_usb_device_fallback)
}
