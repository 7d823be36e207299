/*
 * Lists the camera sources, each with a string resource for its label, and marks which ones are
 * darts dual-camera sources.
 */
package com.elviza.androidstreamer.config

import com.elviza.androidstreamer.R

enum class CameraSource(val labelRes: Int) {
    AUTO(R.string.source_auto),
    BUILT_IN(R.string.source_built_in),
    BUILT_IN_FRONT(R.string.source_built_in_front),
    USB(R.string.source_usb),
    DARTS_DUAL(R.string.source_darts_dual),
    DARTS_DUAL_USB(R.string.source_darts_dual_usb),
    IP_CAMERA(R.string.source_ip_camera);

    /**
     * True only for DARTS_DUAL and DARTS_DUAL_USB.
     */
    fun isDartsDualCamera(): Boolean = this == DARTS_DUAL || this == DARTS_DUAL_USB
}
