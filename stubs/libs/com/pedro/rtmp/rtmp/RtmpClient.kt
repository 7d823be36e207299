// Stand-in for RootEncoder's RTMP client: connects to rtmp://host[:port]/app/key over TCP, writes a short preamble and then every packet it is given, counting bytes and frames.
package com.pedro.rtmp.rtmp

import android.media.MediaCodec
import android.util.Log
import com.pedro.common.AudioCodec
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class RtmpClient(private val connectChecker: ConnectChecker) {
    /** type is the FLV tag type: 8 audio, 9 video. */
    private class Packet(val type: Int, val bytes: ByteArray, val timeMs: Int)

    private val queue = LinkedBlockingQueue<Packet>()
    /** Each connect, reconnect and disconnect starts a new session; a worker of an older one ends quietly. */
    private val session = AtomicInteger()
    @Volatile private var publishing = false
    @Volatile private var socket: Socket? = null
    @Volatile private var url: String? = null
    @Volatile private var videoConfig: ByteArray? = null
    @Volatile private var reTries = 0
    private var numRetries = 0
    private var logs = true
    private var videoCodec = VideoCodec.H264
    private var audioCodec = AudioCodec.AAC
    private var width = 0
    private var height = 0
    private var fps = 0
    private var sampleRate = 0
    private var isStereo = true

    val bytesSend = AtomicLong()
    val sentAudioFrames = AtomicLong()
    val droppedAudioFrames = AtomicLong()
    val sentVideoFrames = AtomicLong()
    val droppedVideoFrames = AtomicLong()
    @Volatile var cacheSize = 60
        private set
    val itemsInCache get() = queue.size

    fun setVideoCodec(videoCodec: VideoCodec) { this.videoCodec = videoCodec }
    fun setAudioCodec(audioCodec: AudioCodec) { this.audioCodec = audioCodec }
    fun setAudioInfo(sampleRate: Int, isStereo: Boolean) { this.sampleRate = sampleRate; this.isStereo = isStereo }
    fun setVideoResolution(width: Int, height: Int) { this.width = width; this.height = height }
    fun setFps(fps: Int) { this.fps = fps }
    fun setLogs(enabled: Boolean) { logs = enabled }
    fun resizeCache(newSize: Int) { cacheSize = newSize }
    fun setReTries(reTries: Int) { numRetries = reTries; this.reTries = reTries }
    fun shouldRetry(reason: String) = reTries > 0 && !reason.contains("malformed")
    fun hasCongestion(percentUsed: Float) = queue.size * 100f / cacheSize >= percentUsed

    fun connect(url: String?) {
        val id = session.incrementAndGet()
        this.url = url
        publishing = true
        Thread({ publish(id, url) }, "RtmpClient").apply { isDaemon = true }.start()
    }

    /** Drops the connection and connects again after [delay] ms; queued packets are kept. */
    fun reConnect(delay: Long) {
        reTries--
        val id = session.incrementAndGet()
        runCatching { socket?.close() }
        Thread({
            Thread.sleep(delay)
            if (session.get() == id) connect(url)
        }, "RtmpClient-retry").apply { isDaemon = true }.start()
    }

    fun disconnect() {
        session.incrementAndGet()
        publishing = false
        runCatching { socket?.close() }
        queue.clear()
        connectChecker.onDisconnect()
    }

    fun setVideoInfo(sps: ByteBuffer, pps: ByteBuffer?, vps: ByteBuffer?) {
        // The parameter sets are joined as raw bytes, whereas the real RootEncoder client wraps
        // them in a decoder configuration record before sending.
        videoConfig = listOfNotNull(vps, sps, pps).map { it.copy(it.remaining()) }.reduce(ByteArray::plus)
    }

    fun sendVideo(videoBuffer: ByteBuffer, info: MediaCodec.BufferInfo) = enqueue(9, videoBuffer, info, droppedVideoFrames)

    fun sendAudio(audioBuffer: ByteBuffer, info: MediaCodec.BufferInfo) = enqueue(8, audioBuffer, info, droppedAudioFrames)

    private fun enqueue(type: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo, dropped: AtomicLong) {
        if (!publishing) return
        if (queue.size >= cacheSize) { dropped.incrementAndGet(); return }
        queue.add(Packet(type, buffer.copy(info.size), (info.presentationTimeUs / 1000).toInt()))
    }

    /** The next [size] bytes from the buffer's position, leaving the buffer as it is. */
    private fun ByteBuffer.copy(size: Int) = ByteArray(size).also { duplicate().get(it) }

    private fun publish(id: Int, url: String?) {
        connectChecker.onConnectionStarted(url ?: "")
        val parts = url?.let { URL.matchEntire(it) }?.destructured
        if (parts == null) {
            connectChecker.onConnectionFailed("Endpoint malformed, should be: rtmp://ip:port/appname/streamname")
            return
        }
        val (host, port, app, key) = parts
        try {
            Socket().use { connection ->
                socket = connection
                // An rtmps address matches the pattern, but this stub still connects over plain
                // TCP, where the real client uses TLS for rtmps.
                connection.connect(InetSocketAddress(host, port.ifEmpty { "1935" }.toInt()), TIMEOUT_MS)
                val out = DataOutputStream(BufferedOutputStream(connection.getOutputStream()))
                // The real client performs the RTMP handshake and sends AMF connect and publish
                // commands; this stub writes one version byte and a plain text line instead, so a
                // normal RTMP server will not accept it.
                out.write(3)
                out.write(("publish $app/$key video=$videoCodec ${width}x$height@$fps audio=$audioCodec $sampleRate " +
                    (if (isStereo) "stereo\n" else "mono\n")).toByteArray())
                out.flush()
                bytesSend.addAndGet(out.size().toLong())
                if (session.get() != id) return
                reTries = numRetries
                if (logs) Log.i(TAG, "Connected to $host")
                connectChecker.onConnectionSuccess()
                var configSent: ByteArray? = null
                while (session.get() == id) {
                    val config = videoConfig
                    if (config != null && config !== configSent) { write(out, Packet(9, config, 0)); configSent = config }
                    val packet = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                    write(out, packet)
                    (if (packet.type == 9) sentVideoFrames else sentAudioFrames).incrementAndGet()
                }
            }
        } catch (e: IOException) {
            if (session.get() != id) return
            if (logs) Log.i(TAG, "Connection to $host failed: $e")
            connectChecker.onConnectionFailed(e.message ?: e.toString())
        }
    }

    /** A 9-byte header (type, size, timestamp in ms) and the packet's bytes. */
    private fun write(out: DataOutputStream, packet: Packet) {
        // Each packet goes out with this stub's own 9-byte header, whereas the real client sends
        // RTMP chunked messages.
        out.writeByte(packet.type)
        out.writeInt(packet.bytes.size)
        out.writeInt(packet.timeMs)
        out.write(packet.bytes)
        out.flush()
        bytesSend.addAndGet(9L + packet.bytes.size)
    }

    private companion object {
        const val TAG = "RtmpClient"
        const val TIMEOUT_MS = 5_000
        val URL = Regex("rtmps?://([^/:]+)(?::(\\d+))?/([^/]+)/(.+)")
    }
}
