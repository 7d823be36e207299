// Stand-in for RootEncoder's RtmpStream: a StreamBase that publishes through an RtmpClient.
package com.pedro.library.rtmp

import android.content.Context
import android.media.MediaCodec
import com.pedro.common.AudioCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.base.StreamBase
import com.pedro.library.util.streamclient.RtmpStreamClient
import com.pedro.rtmp.rtmp.RtmpClient
import java.nio.ByteBuffer

class RtmpStream(context: Context, connectChecker: ConnectChecker, videoSource: VideoSource, audioSource: AudioSource) :
    StreamBase(context, videoSource, audioSource) {
    private val client = RtmpClient(connectChecker)

    /**
     * Each call here builds a new client with no listener, so its reTry requests no key frame. The
     * library keeps one client whose listener asks this stream for a key frame.
     */
    override fun getStreamClient() = RtmpStreamClient(client, null)
    override fun setVideoCodecImp(codec: VideoCodec) = client.setVideoCodec(codec)
    override fun setAudioCodecImp(codec: AudioCodec) = client.setAudioCodec(codec)
    override fun onAudioInfoImp(sampleRate: Int, isStereo: Boolean) = client.setAudioInfo(sampleRate, isStereo)
    override fun startStreamImp(endPoint: String) {
        val size = getVideoResolution()
        client.setVideoResolution(size.width, size.height)
        client.setFps(getVideoFps())
        client.connect(endPoint)
    }
    override fun stopStreamImp() = client.disconnect()
    override fun onVideoInfoImp(sps: ByteBuffer, pps: ByteBuffer?, vps: ByteBuffer?) = client.setVideoInfo(sps, pps, vps)
    override fun getVideoDataImp(videoBuffer: ByteBuffer, info: MediaCodec.BufferInfo) = client.sendVideo(videoBuffer, info)
    override fun getAudioDataImp(audioBuffer: ByteBuffer, info: MediaCodec.BufferInfo) = client.sendAudio(audioBuffer, info)
}
