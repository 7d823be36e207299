// Stand-in for RootEncoder's ConnectChecker: the callbacks through which the RTMP client reports its connection.
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String) {}
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long) {}
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
