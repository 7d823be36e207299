/*
 * Resamples decoded camera PCM through IpPcmConverter into 512-byte slices of 48 kHz stereo and
 * queues them with their camera timestamps and the current epoch. A daemon worker created by start
 * polls the queue, maps each timestamp through the shared IpMediaClock, waits until the slice is
 * due, and hands it to the encoder callback. resetStream bumps the epoch so stale packets are
 * skipped. stop clears the active flag under the handoff lock before interrupting the worker and
 * resetting.
 */
package com.elviza.androidstreamer.streaming

import android.os.SystemClock
import com.pedro.common.TimeUtils
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.sources.audio.AudioSource
import com.elviza.androidstreamer.config.MAX_AUDIO_SYNC_OFFSET_MS
import com.elviza.androidstreamer.config.MAX_MICROPHONE_VOLUME_PERCENT
import com.elviza.androidstreamer.config.MIN_AUDIO_SYNC_OFFSET_MS
import com.elviza.androidstreamer.config.MIN_MICROPHONE_VOLUME_PERCENT
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Feeds decoded IP camera PCM to the encoder as 48 kHz stereo frames, timed on the shared media clock.
 */
internal class IpCameraAudioSource(private val gain: Int, private val syncMs: Int) : AudioSource() {
    /**
     * The worker sends a packet only while its epoch still matches the current one.
     */
    private data class Packet(val bytes: ByteArray, val ptsUs: Long, val epoch: Long)

    /**
     * Holds 576 slices; at 128 stereo frames per full slice, that is about 1.5 s of 48 kHz audio
     * before the oldest are dropped.
     */
    private val queue = ArrayBlockingQueue<Packet>(192 * 3)
    private val handoff = Any()
    val clock = IpMediaClock()
    private var converter: IpPcmConverter? = null
    /**
     * 0 to 0 never matches a valid rate and channel pair, so the first offer after a reset builds
     * a new converter.
     */
    private var format = 0 to 0
    private var worker: Thread? = null
    @Volatile private var active = false
    @Volatile private var epoch = 0L
    @Volatile var levelPercent = 0
        private set
    @Volatile var lastPcmAt = 0L
        private set
    @Volatile var dropped = 0L
        private set
    @Volatile var failureReason: String? = null
        private set
    val status get() = "IP camera audio: $levelPercent%; queued=${queue.size}; dropped=$dropped"

    @Synchronized
    fun resetStream() {
        // A packet already taken from the queue under the old epoch fails the worker's epoch check
        // and is not sent.
        epoch++
        queue.clear()
        clock.reset()
        // Discarding the converter drops its interpolation state, so the next stream does not
        // blend with old samples.
        converter = null
        format = 0 to 0
        lastPcmAt = 0L
        levelPercent = 0
    }

    @Synchronized
    fun offer(buffer: ByteBuffer, rate: Int, channels: Int, ptsUs: Long) {
        if (!active) return
        // Requiring whole 16-bit frames makes every chunk below divide evenly by channels, as
        // IpPcmConverter requires.
        if (rate !in 8000..192000 || channels !in 1..2 || buffer.remaining() % (channels * 2) != 0) {
            failureReason = "Unsupported decoded camera audio. Use mono/stereo AAC/G.711 or select a device microphone."
            return
        }
        // The converter is kept across calls with the same format so resampling stays continuous
        // between buffers.
        if (format != rate to channels) {
            converter = IpPcmConverter(rate, channels, gain)
            format = rate to channels
        }
        // Reads the caller's buffer without moving its position.
        val duplicate = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        var peak = 0
        var frames = 0L
        while (duplicate.hasRemaining()) {
            // At most 128 frames per chunk, which is 256 samples for stereo, the limit convert
            // accepts.
            val count = (duplicate.remaining() / 2).coerceAtMost(channels * 128)
            val pcm = ShortArray(count) { duplicate.short.also { peak = maxOf(peak, abs(it.toInt())) } }
            val converted = converter!!.convert(pcm)
            // When conversion produced no bytes, nothing is queued.
            (0 until converted.size step 512).forEach { offset ->
                val slice = converted.copyOfRange(offset, minOf(offset + 512, converted.size))
                // Buffer PTS, plus the input frames already consumed at the source rate, plus the
                // output frames before this slice at 48 kHz (4 bytes each). For example, at 16 kHz
                // with frames 128 and offset 512, this adds 8000 µs and 2666 µs.
                val slicePtsUs = ptsUs + frames * 1_000_000 / rate + offset / 4 * 1_000_000L / 48_000L
                val packet = Packet(slice, slicePtsUs, epoch)
                // When the queue is full, the oldest packet is discarded and counted so the newest
                // audio is kept.
                if (!queue.offer(packet)) {
                    queue.poll(); dropped++
                    queue.offer(packet)
                }
            }
            frames += count / channels
        }
        // The raw input peak is scaled by the gain percent, so a peak of 16384 at gain 100 reads
        // 50%.
        levelPercent = (peak * gain.coerceIn(MIN_MICROPHONE_VOLUME_PERCENT, MAX_MICROPHONE_VOLUME_PERCENT) / 32768).coerceIn(0, 100)
    }

    /**
     * Only a 48 kHz stereo setup is accepted, matching the converter's output.
     */
    override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean) =
        sampleRate == 48000 && isStereo

    @Synchronized
    override fun start(getMicrophoneData: GetMicrophoneData) {
        if (active) return
        active = true
        failureReason = null
        worker = Thread({
            var lastFrameUs = Long.MIN_VALUE
            try {
                while (active) {
                    // The 100 ms timeout lets the loop notice active turning false.
                    val packet = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                    val started = SystemClock.elapsedRealtime()
                    // This loop only waits for the packet to become due. Every path ends in break,
                    // so each outer pass handles one packet.
                    while (active && packet.epoch == epoch) {
                        val mappedPtsUs = clock.presentation(packet.ptsUs)
                        val nowUs = TimeUtils.getCurrentTimeMicro()
                        // If there is no clock offset yet or the slice is more than 5 ms early, it
                        // retries every 5 ms and drops the packet after 1.5 s of waiting.
                        if (mappedPtsUs == null || mappedPtsUs - nowUs > 5_000) {
                            if (SystemClock.elapsedRealtime() - started > 1_500) { synchronized(this@IpCameraAudioSource) { dropped++ }; break }
                            Thread.sleep(5); continue
                        }
                        // More than 500 ms late: drop the packet.
                        if (nowUs - mappedPtsUs > 500_000) { synchronized(this@IpCameraAudioSource) { dropped++ }; break }
                        // Check and send under the lock so stop() cannot interleave with the handoff.
                        synchronized(handoff) {
                            if (!active || packet.epoch != epoch) return@synchronized
                            // Timestamps stay strictly increasing and are shifted by the clamped
                            // sync offset; for example, syncMs 40 adds 40,000 µs.
                            lastFrameUs = maxOf(lastFrameUs + 1, mappedPtsUs + syncMs.coerceIn(MIN_AUDIO_SYNC_OFFSET_MS, MAX_AUDIO_SYNC_OFFSET_MS) * 1_000L)
                            Frame(packet.bytes, 0, packet.bytes.size, lastFrameUs)
                                .let(getMicrophoneData::inputPCMData)
                            lastPcmAt = SystemClock.elapsedRealtime()
                        }
                        break
                    }
                }
            } catch (_: InterruptedException) {
            } catch (_: Exception) {
                // Any other exception ends the worker and records a reason in failureReason.
                failureReason = "IP camera audio handoff failed. Retry the combined test."
            }
        }, "StreamON-IP-PCM").apply { isDaemon = true; start() }
    }

    override fun stop() {
        // Clearing the flag under the handoff lock ensures no frame is sent once stop has begun.
        synchronized(handoff) { active = false }
        worker?.interrupt()
        // Joining from the worker itself would only wait out the timeout, so it is skipped;
        // otherwise the wait is at most 1.5 s.
        if (Thread.currentThread() !== worker) runCatching { worker?.join(1500) }
        worker = null
        // Clears the queue and bumps the epoch so a later start begins with no stale audio.
        resetStream()
    }

    override fun release() = stop()
    override fun isRunning() = active
}
