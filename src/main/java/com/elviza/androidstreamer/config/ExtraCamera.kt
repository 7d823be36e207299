package com.elviza.androidstreamer.config

/**
 * One additional camera beyond the main [AppConfiguration.cameraSource] camera.
 * [slot] is the camera's 0-based index.
 */
data class ExtraCamera(
    val slot: Int,
    val name: String,
    val source: ExtraCameraSource,
    /** USB camera key. Only used for [ExtraCameraSource.USB]. */
    val usbKey: String = "",
    /** 1.0 = no magnification. */
    val zoom: Float = 1f,
    /** Mirrored horizontally. */
    val mirrored: Boolean = false,
    /** Only used for [ExtraCameraSource.IP_CAMERA]. */
    val ip: IpCameraSettings = IpCameraSettings()
) {
    // The IP camera settings are left out of the text form.
    override fun toString(): String =
        "ExtraCamera(slot=$slot, name=$name, source=$source, usbKey=$usbKey, zoom=$zoom, mirrored=$mirrored)"
}
