/*
 * Maps IP camera presets to stream paths and builds a full stream address from a host name.
 * AXIS_MJPEG is the only HTTP preset. Every other preset except CUSTOM yields an RTSP address on
 * port 554. CUSTOM has an empty path and address() rejects it.
 */
package com.elviza.androidstreamer.config

import com.elviza.androidstreamer.R

enum class IpCameraPreset(val labelRes: Int, val path: String) {
    CUSTOM(R.string.preset_custom, ""),
    HIKVISION(R.string.preset_hikvision, "/Streaming/Channels/101"),
    DAHUA(R.string.preset_dahua, "/cam/realmonitor?channel=1&subtype=0"),
    AXIS(R.string.preset_axis, "/axis-media/media.amp?videocodec=h264"),
    HANWHA(R.string.preset_hanwha, "/profile2/media.smp"),
    VIGI(R.string.preset_vigi, "/stream1"),
    REOLINK(R.string.preset_reolink, "/Preview_01_main"),
    AXIS_MJPEG(R.string.preset_axis_mjpeg, "/axis-cgi/mjpg/video.cgi"),
    AXIS_HEVC(R.string.preset_axis_hevc, "/axis-media/media.amp?videocodec=h265"),
    HIKVISION_SUB(R.string.preset_hikvision_sub, "/Streaming/Channels/102"),
    DAHUA_SUB(R.string.preset_dahua_sub, "/cam/realmonitor?channel=1&subtype=1"),
    VIGI_SUB(R.string.preset_vigi_sub, "/stream2"),
    REOLINK_SUB(R.string.preset_reolink_sub, "/Preview_01_sub");

    val isHttp: Boolean
        get() = this == AXIS_MJPEG

    fun address(host: String): String {
        // require throws IllegalArgumentException, here for CUSTOM.
        require(this != CUSTOM)
        val cleanHost = host.trim()
        // Hosts with whitespace or any of / ? # @ are rejected, so the host cannot add a path,
        // query, fragment or user info.
        require(
            cleanHost.isNotBlank() &&
                cleanHost.none { it.isWhitespace() || it in "/?#@" }
        )
        val base = if (isHttp) "http://$cleanHost" else "rtsp://$cleanHost:554"
        return base + path
    }
}
