// Stand-in for RootEncoder's RtmpStreamClient: a stateless view of an RtmpClient's settings, retries and counters.
package com.pedro.library.util.streamclient

import com.pedro.rtmp.rtmp.RtmpClient

class RtmpStreamClient(
    private val rtmpClient: RtmpClient,
    private val streamClientListener: StreamClientListener?,
) : StreamBaseClient() {
    val bytesSend get() = rtmpClient.bytesSend.get()
    val itemsInCache get() = rtmpClient.itemsInCache
    val cacheSize get() = rtmpClient.cacheSize
    val sentAudioFrames get() = rtmpClient.sentAudioFrames.get()
    val droppedAudioFrames get() = rtmpClient.droppedAudioFrames.get()
    val sentVideoFrames get() = rtmpClient.sentVideoFrames.get()
    val droppedVideoFrames get() = rtmpClient.droppedVideoFrames.get()

    fun setLogs(enabled: Boolean) = rtmpClient.setLogs(enabled)
    fun resizeCache(newSize: Int) = rtmpClient.resizeCache(newSize)
    fun setReTries(reTries: Int) = rtmpClient.setReTries(reTries)
    fun hasCongestion(percentUsed: Float) = rtmpClient.hasCongestion(percentUsed)

    /** Reconnects after [delay] ms, starting on a key frame, while retries remain. */
    fun reTry(delay: Long, reason: String): Boolean {
        if (!rtmpClient.shouldRetry(reason)) return false
        streamClientListener?.onRequestKeyframe()
        rtmpClient.reConnect(delay)
        return true
    }
}
