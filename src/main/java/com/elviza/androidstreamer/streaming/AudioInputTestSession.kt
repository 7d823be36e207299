/*
 * Runs a microphone check whose audio data is thrown away. All of its work runs on one background
 * thread. start verifies the input, initialises an AudioSyncMicrophoneSource and then polls it
 * every 250 ms, passing the requested device, routed label, level, route check and failure reason
 * to onStatus. If any setup step throws, a single status with zero level and the failure message
 * is sent instead. onStatus is always called on the worker thread. stop queues source.stop behind
 * any pending setup and then shuts the worker down, which also ends the periodic polling.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.AudioInputPreference
import com.elviza.androidstreamer.config.DEFAULT_MICROPHONE_VOLUME_PERCENT
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class AudioInputTestSession(
    private val context: Context,
    private val preference: AudioInputPreference,
    volumePercent: Int = DEFAULT_MICROPHONE_VOLUME_PERCENT,
    private val onStatus: (AudioInputTestStatus) -> Unit,
) {
    private val source = AudioSyncMicrophoneSource(context, preference, 0, volumePercent, null) { true }
    /**
     * A single thread keeps setup, polling and stop in order, so this class never touches source
     * from two threads at once.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor()

    fun start() {
        worker.execute {
            runCatching {
                val input = AudioInputPreflight.select(context, preference)
                // A 32 kHz input is initialised at 48 kHz.
                val outputRate = if (input.format.sampleRate == 32000) 48000 else input.format.sampleRate
                // A false result from init throws here and is reported by onFailure below.
                check(source.init(outputRate, input.format.isStereo, false, false)) { AppText.get(R.string.ats_unavailable) }
                // PCM frames are discarded; the check only reads the level, route and failure
                // fields that source keeps updated.
                source.start(object : GetMicrophoneData {
                    override fun inputPCMData(frame: Frame) = Unit
                })
                worker.scheduleWithFixedDelay({
                    onStatus(
                        AudioInputTestStatus(
                            requestedLabel = AudioInputDevices.requestedLabel(context, preference),
                            routedLabel = source.status,
                            levelPercent = source.levelPercent,
                            routeVerified = source.routeVerified,
                            message = source.failureReason ?: AppText.get(R.string.ats_default),
                        ),
                    )
                }, 0, 250, TimeUnit.MILLISECONDS)
            }.onFailure { failure ->
                onStatus(
                    AudioInputTestStatus(
                        requestedLabel = AudioInputDevices.requestedLabel(context, preference),
                        routedLabel = null,
                        levelPercent = 0,
                        routeVerified = false,
                        message = failure.message ?: AppText.get(R.string.ats_unavailable),
                    ),
                )
            }
        }
    }

    fun stop() {
        // The guard lets repeated stop calls pass quietly, since execute on a shut-down executor
        // throws RejectedExecutionException.
        if (!worker.isShutdown) {
            // Queued before shutdown so that it still runs, after any setup task already waiting.
            worker.execute { source.stop() }
            worker.shutdown()
        }
    }
}
