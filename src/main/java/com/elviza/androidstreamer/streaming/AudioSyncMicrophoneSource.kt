package com.elviza.androidstreamer.streaming

import android.content.Context
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.os.SystemClock
import com.pedro.common.TimeUtils
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.sources.audio.AudioSource
import com.elviza.androidstreamer.config.AudioInputPreference
import com.elviza.androidstreamer.config.MAX_AUDIO_SYNC_OFFSET_MS
import com.elviza.androidstreamer.config.MIN_AUDIO_SYNC_OFFSET_MS
import com.elviza.androidstreamer.diagnostics.ProcessExitDiagnostics
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * The selected microphone as an audio source: it captures at the device's own format, converts to
 * the encoder's format with the volume applied, and stamps each block on the encoder clock shifted
 * by the sync delay. Blocks reach the encoder only while [videoFlowing] says the picture is
 * running. A USB microphone holds the [coordinator]'s lease while open and gives it up whenever a
 * USB camera (re)opens.
 */
internal class AudioSyncMicrophoneSource(
    private val context: Context,
    private val preference: AudioInputPreference,
    private val syncDelayMs: Int,
    private val volumePercent: Int,
    private val coordinator: UsbAudioCoordinator?,
    private val videoFlowing: () -> Boolean,
) : AudioSource() {
    private var input: VerifiedAudioInput? = null
    private var outputRate = 48_000
    private var outputChannels = 1
    @Volatile private var worker: Thread? = null
    @Volatile var levelPercent = 0
        private set
    @Volatile var status = "Microphone not open"
        private set
    @Volatile var routeVerified = false
        private set
    @Volatile var failureReason: String? = null
        private set
    /** elapsedRealtime of the last block handed to the encoder. */
    @Volatile var lastPcmAt = 0L
        private set
    /** elapsedRealtime when the current AudioRecord started recording. */
    @Volatile var captureStartedAt = 0L
        private set

    /** Chooses the device and its format; the recorder opens on the capture thread. */
    override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        input = AudioInputPreflight.select(context, preference)
        outputRate = sampleRate
        outputChannels = if (isStereo) 2 else 1
        return true
    }

    @Synchronized
    override fun start(getMicrophoneData: GetMicrophoneData) {
        val selected = input ?: return
        if (worker != null) return
        failureReason = null
        // set before it starts: the thread captures while it is the worker
        Thread({ capture(selected, getMicrophoneData) }, "StreamON-microphone").apply { isDaemon = true; worker = this }.start()
    }

    override fun stop() {
        val thread = synchronized(this) { worker.also { worker = null } } ?: return
        thread.interrupt()
        if (Thread.currentThread() !== thread) runCatching { thread.join(1_500) }
        levelPercent = 0
    }

    override fun release() = stop()
    override fun isRunning() = worker != null

    /** Opens, reads and, for a USB microphone, reopens after each camera change, until stopped. */
    private fun capture(selected: VerifiedAudioInput, sink: GetMicrophoneData) {
        try {
            while (worker === Thread.currentThread()) {
                val lease = coordinator?.let { it.acquireAudio() ?: -1L }
                // A USB camera is changing: the microphone waits until the cameras are settled.
                if (lease == -1L) { Thread.sleep(100); continue }
                val record = try {
                    AudioInputPreflight.open(selected, ProcessExitDiagnostics::checkpoint)
                } catch (error: Exception) {
                    lease?.let { coordinator?.releaseAudio(it) }
                    failureReason = "The microphone could not be opened: ${error.message}"
                    return
                }
                try {
                    record.startRecording()
                    if (!read(selected, record, lease, sink)) return
                } finally {
                    runCatching { record.stop() }
                    record.release()
                    lease?.let { coordinator?.releaseAudio(it) }
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    /**
     * Reads 20 ms blocks until stopped (true) or a failure (false). With a lease it returns true
     * within one block once the lease is no longer current, well inside the 2.5 s a camera waits.
     */
    private fun read(selected: VerifiedAudioInput, record: AudioRecord, lease: Long?, sink: GetMicrophoneData): Boolean {
        val format = selected.format
        val channels = if (format.isStereo) 2 else 1
        val converter = if (format.sampleRate != outputRate || channels != outputChannels)
            AudioPcmConverter(format.sampleRate, channels, outputRate, outputChannels, volumePercent) else null
        val clock = LiveAudioClock(outputRate, syncDelayMs.coerceIn(MIN_AUDIO_SYNC_OFFSET_MS, MAX_AUDIO_SYNC_OFFSET_MS) * 1_000L)
        val block = ByteArray(format.sampleRate / 50 * channels * 2)
        val samples = ShortArray(block.size / 2)
        val timestamp = AudioTimestamp()
        captureStartedAt = SystemClock.elapsedRealtime()
        val startedNs = System.nanoTime()
        val watch = AudioSignalWatch(captureStartedAt)
        var framesRead = 0L
        while (worker === Thread.currentThread() && (lease == null || coordinator?.isCurrent(lease) == true)) {
            val count = record.read(block, 0, block.size)
            if (count < 0) {
                failureReason = "The microphone stopped delivering audio (error $count)."
                return false
            }
            framesRead += count / (2 * channels)
            ByteBuffer.wrap(block, 0, count).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples, 0, count / 2)
            val now = SystemClock.elapsedRealtime()
            watch.observe((0 until count / 2).maxOfOrNull { abs(samples[it].toInt()) } ?: 0, now)
            if (watch.isNearSilent(now)) failureReason = "The microphone delivers only silence. Check the input and its cable."
            levelPercent = PcmSignal.peakPercent(block, count)
            val routed = record.routedDevice
            routeVerified = routed?.id == selected.requestedDevice.id
            status = "${routed?.let(AudioInputDevices::labelForDevice) ?: "Route not reported"}, ${format.label}; level $levelPercent%"
            val pcm = converter?.convert(samples, count / 2) ?: LiveAudioPcm.scaled(block, count, channels, volumePercent)
            if (pcm.isNotEmpty() && videoFlowing()) {
                sink.inputPCMData(Frame(pcm, 0, pcm.size, clock.stamp(endOfBlockUs(record, timestamp, framesRead,
                    format.sampleRate), pcm.size / (2 * outputChannels))))
                lastPcmAt = now
            }
            // Audio cannot be read before it was captured; an input that returns at once is held
            // to real time.
            val aheadNs = startedNs + framesRead * 1_000_000_000L / format.sampleRate - System.nanoTime()
            if (aheadNs > 0) TimeUnit.NANOSECONDS.sleep(aheadNs)
        }
        return true
    }

    /**
     * The encoder-clock time at which the last frame read was captured, from the recorder's
     * capture timestamp when it reports one, otherwise now.
     */
    private fun endOfBlockUs(record: AudioRecord, timestamp: AudioTimestamp, framesRead: Long, sampleRate: Int): Long {
        val encoderNowUs = TimeUtils.getCurrentTimeMicro()
        if (record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_MONOTONIC) != AudioRecord.SUCCESS ||
            timestamp.nanoTime <= 0) return encoderNowUs
        val captureUs = timestamp.nanoTime / 1_000 + (framesRead - timestamp.framePosition) * 1_000_000L / sampleRate
        return AudioTimestampMapper.monotonicToEncoderClockUs(captureUs, System.nanoTime() / 1_000, encoderNowUs)
    }
}
