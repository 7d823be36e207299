@file:JvmName("CameraPreviewSessionKt")

package com.elviza.androidstreamer.streaming

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.extrasources.CameraUvcSource
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.CameraImageSettings
import com.elviza.androidstreamer.config.CameraSource

/**
 * Lists attached devices with any video-class interface, sorted by deviceName so indexes are
 * stable; empty if the service is missing or listing throws.
 */
fun connectedUvcDevices(context: Context): List<UsbDevice> {
    val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return emptyList()
    return runCatching {
        manager.deviceList.values
            .filter { device ->
                (0 until device.interfaceCount).any { index ->
                    device.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_VIDEO
                }
            }
    }.getOrDefault(emptyList())
        .sortedBy { it.deviceName }
}

fun resolveCameraSource(
    context: Context,
    requestedSource: CameraSource
): CameraSource = when (requestedSource) {
    CameraSource.AUTO -> {
        if (connectedUvcDevices(context).isNotEmpty()) CameraSource.USB else CameraSource.BUILT_IN
    }
    // Dual modes preview through the front camera
    CameraSource.DARTS_DUAL,
    CameraSource.DARTS_DUAL_USB -> CameraSource.BUILT_IN_FRONT
    else -> requestedSource
}

fun fixedFocusUvcSource(
    context: Context,
    index: Int = 0,
    profiles: Map<String, CameraImageSettings> = emptyMap(),
    onControlsReady: ((ManualCameraControls) -> Unit)? = null
): VideoSource {
    // Index into the sorted list; out of range gives null.
    val device = connectedUvcDevices(context).getOrNull(index)
    if (device != null) {
        targetedUvcSource(context, device, profiles, onControlsReady)?.let { source ->
            return source
        }
    }
    // Falls back to an untargeted UVC source when no camera sits at the index.
    return CameraUvcSource()
}

fun uvcCameraKey(context: Context, device: UsbDevice): String {
    // Position among connected cameras of the same model, so identical cameras get distinct keys
    val sameModelIndex = connectedUvcDevices(context)
        .filter { it.vendorId == device.vendorId && it.productId == device.productId }
        .indexOfFirst { it.deviceName == device.deviceName }
        .coerceAtLeast(0)
    // Two identical cameras with vendor 1234 and product 5678 get "usb:1234:5678:0" and
    // "usb:1234:5678:1".
    return "usb:${device.vendorId}:${device.productId}:$sameModelIndex"
}

internal fun targetedUvcSource(
    context: Context,
    device: UsbDevice,
    profiles: Map<String, CameraImageSettings>,
    onControlsReady: ((ManualCameraControls) -> Unit)? = null,
    preferDualUsbCompatibility: Boolean = false
): TargetedUvcCameraSource {
    val cameraKey = uvcCameraKey(context, device)
    return TargetedUvcCameraSource(
        context.applicationContext,
        device,
        cameraKey,
        profiles[cameraKey] ?: CameraImageSettings(),
        onControlsReady,
        preferDualUsbCompatibility
    )
}

internal fun builtInCameraSource(
    context: Context,
    source: CameraSource,
    profiles: Map<String, CameraImageSettings> = emptyMap(),
    onControlsReady: ((ManualCameraControls) -> Unit)? = null
): Camera2Source = Camera2Source(context).also { camera ->
    if (source == CameraSource.BUILT_IN_FRONT) {
        // Only the front choice switches; every other value keeps the default facing.
        camera.switchCamera()
    }
    installFixedBuiltInCameraControls(context, camera, profiles, onControlsReady)
}

fun cameraSourceDescription(
    context: Context,
    requestedSource: CameraSource
): String {
    val usbDevices = connectedUvcDevices(context)
    return when {
        requestedSource == CameraSource.IP_CAMERA -> context.getString(R.string.cs_ip)
        requestedSource == CameraSource.BUILT_IN -> context.getString(R.string.cs_rear)
        requestedSource == CameraSource.BUILT_IN_FRONT -> context.getString(R.string.cs_front)
        requestedSource == CameraSource.DARTS_DUAL && usbDevices.isEmpty() -> context.getString(R.string.cs_darts_dual_no_usb)
        requestedSource == CameraSource.DARTS_DUAL -> context.getString(R.string.cs_darts_dual)
        // Dual USB mode needs at least two cameras.
        requestedSource == CameraSource.DARTS_DUAL_USB && usbDevices.size < 2 -> context.getString(R.string.cs_dual_usb_missing)
        requestedSource == CameraSource.DARTS_DUAL_USB -> context.getString(R.string.cs_dual_usb)
        usbDevices.isEmpty() && requestedSource == CameraSource.USB -> context.getString(R.string.cs_usb_none)
        usbDevices.isEmpty() -> context.getString(R.string.cs_auto_none)
        else -> {
            // First in sorted order, the same device fixedFocusUvcSource uses with its default
            // index.
            val device = usbDevices.first()
            // Reading the names may throw; a failure or blank name falls back to the vendor and
            // product ids.
            val name = runCatching {
                listOfNotNull(device.manufacturerName, device.productName).joinToString(" ")
            }.getOrDefault("")
                .ifBlank { context.getString(R.string.cs_usb_fallback_name, device.vendorId, device.productId) }
            if (requestedSource == CameraSource.AUTO) context.getString(R.string.cs_detected_auto, name) else context.getString(R.string.cs_detected, name)
        }
    }
}
