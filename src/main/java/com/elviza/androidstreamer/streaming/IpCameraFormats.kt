/*
 * Classifies track MIME types as supported video or audio and builds display labels for the codec
 * and the transport.
 */
package com.elviza.androidstreamer.streaming

import android.media.MediaFormat
import com.elviza.androidstreamer.config.IpCameraSettings

internal object IpCameraFormats {
    fun video(mime: String?) = mime == MediaFormat.MIMETYPE_VIDEO_AVC || mime == MediaFormat.MIMETYPE_VIDEO_HEVC
    fun audio(mime: String?) = mime in setOf(
        MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_AUDIO_G711_ALAW,
        MediaFormat.MIMETYPE_AUDIO_G711_MLAW, MediaFormat.MIMETYPE_AUDIO_OPUS,
        MediaFormat.MIMETYPE_AUDIO_AMR_NB, MediaFormat.MIMETYPE_AUDIO_AMR_WB,
        MediaFormat.MIMETYPE_AUDIO_RAW,
    )
    /**
     * Any type other than HEVC, including null, is labelled H.264.
     */
    fun videoLabel(mime: String?) = if (mime == MediaFormat.MIMETYPE_VIDEO_HEVC) "H.265" else "H.264"
    /**
     * HTTP is checked first, so HTTP with TLS is HTTPS MJPEG whatever preferTcp says. preferTcp
     * only affects plain RTSP.
     */
    fun transport(settings: IpCameraSettings) = when {
        settings.isHttp && settings.isTls -> "HTTPS MJPEG"
        settings.isHttp -> "HTTP MJPEG"
        settings.isTls -> "RTSPS/TLS/TCP"
        settings.preferTcp -> "RTSP/TCP"
        else -> "RTSP/UDP → TCP fallback"
    }
}
