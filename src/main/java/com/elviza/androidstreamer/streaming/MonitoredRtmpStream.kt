/*
 * Sends encoded audio and video through an RTMP client while counting encoded packets and
 * recording their latest timestamps for monitoring. With localTest set, the encoders still run and
 * are counted, but nothing connects or sends; the checker is told of success at once. Counters and
 * timestamps are written from encoder callbacks and read by other threads, hence the atomics and
 * volatile fields. Codec choice, audio info and video parameter sets are forwarded to the client
 * before data flows.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.media.MediaCodec
import android.os.SystemClock
import android.util.Size

import com.pedro.common.AudioCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.base.StreamBase
import com.pedro.library.util.streamclient.RtmpStreamClient
import com.pedro.library.util.streamclient.StreamClientListener
import com.pedro.rtmp.rtmp.RtmpClient
import com.elviza.androidstreamer.diagnostics.StreamingDiagnostics

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

internal class MonitoredRtmpStream(
    context: Context,
    private val checker: ConnectChecker,
    video: VideoSource,
    audio: AudioSource,
    val localTest: Boolean = false,
) : StreamBase(context, video, audio) {
    private val client = RtmpClient(checker)
    /**
     * Keyframe requests from the RTMP client are passed back to the encoder.
     */
    private val listener = object : StreamClientListener { override fun onRequestKeyframe() { requestKeyframe() } }
    /**
     * Both counters count only non-empty packets that are not codec configuration.
     */
    val encodedAudioPackets = AtomicLong()
    val encodedVideoPackets = AtomicLong()
    /**
     * Wall-clock milliseconds from elapsedRealtime, unlike the PTS fields, which hold
     * microseconds.
     */
    @Volatile var lastAudioAt = 0L
        private set
    @Volatile var lastAudioPtsUs = 0L
        private set
    @Volatile var lastVideoPtsUs = 0L
        private set

    override fun getStreamClient(): RtmpStreamClient = RtmpStreamClient(client, listener)
    override fun setVideoCodecImp(codec: VideoCodec) { client.setVideoCodec(codec) }
    override fun setAudioCodecImp(codec: AudioCodec) { client.setAudioCodec(codec) }
    override fun onAudioInfoImp(sampleRate: Int, isStereo: Boolean) {
        StreamingDiagnostics.event("Audio encoder", "AAC configured: $sampleRate Hz ${if (isStereo) "stereo" else "mono"}; local test=$localTest")
        client.setAudioInfo(sampleRate, isStereo)
    }
    override fun startStreamImp(endPoint: String) {
        // A local test encodes without connecting anywhere.
        if (localTest) { checker.onConnectionSuccess(); return }
        // Resolution and fps must be set on the client before connect.
        val size: Size = getVideoResolution(); client.setVideoResolution(size.width, size.height); client.setFps(getVideoFps()); client.connect(endPoint)
    }
    override fun stopStreamImp() { if (!localTest) client.disconnect() }
    override fun onVideoInfoImp(sps: ByteBuffer, pps: ByteBuffer?, vps: ByteBuffer?) { if (!localTest) client.setVideoInfo(sps, pps, vps) }
    override fun getVideoDataImp(videoBuffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) { encodedVideoPackets.incrementAndGet(); lastVideoPtsUs = info.presentationTimeUs }
        if (!localTest) client.sendVideo(videoBuffer, info)
    }
    override fun getAudioDataImp(audioBuffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
            // incrementAndGet returns 1 only for the first counted packet, so this is logged once
            // per stream object.
            if (encodedAudioPackets.incrementAndGet() == 1L) {
                StreamingDiagnostics.event("Audio encoder", "First encoded AAC packet; bytes=${info.size}; PTS=${info.presentationTimeUs / 1000L}ms; local test=$localTest")
            }
            lastAudioAt = SystemClock.elapsedRealtime(); lastAudioPtsUs = info.presentationTimeUs
        }
        if (!localTest) client.sendAudio(audioBuffer, info)
    }
}
