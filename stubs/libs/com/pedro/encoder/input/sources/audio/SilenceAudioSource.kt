// Stand-in for RootEncoder's SilenceAudioSource: pushes zero PCM frames (20 ms each) in real time on its own thread until stop().
package com.pedro.encoder.input.sources.audio

import com.pedro.common.TimeUtils
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import java.util.concurrent.TimeUnit

class SilenceAudioSource : AudioSource() {
    private var chunkBytes = 0
    @Volatile private var worker: Thread? = null

    override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
        chunkBytes = sampleRate / 50 * (if (isStereo) 4 else 2)
        return true
    }

    override fun start(getMicrophoneData: GetMicrophoneData) {
        if (worker != null) return
        val thread = Thread({
            val pcm = ByteArray(chunkBytes)
            var due = System.nanoTime()
            try {
                while (worker === Thread.currentThread()) {
                    getMicrophoneData.inputPCMData(Frame(pcm, 0, pcm.size, TimeUtils.getCurrentTimeMicro()))
                    due += 20_000_000L
                    TimeUnit.NANOSECONDS.sleep(due - System.nanoTime())
                }
            } catch (_: InterruptedException) {
            }
        }, "SilenceAudioSource")
        thread.isDaemon = true
        worker = thread
        thread.start()
    }

    override fun stop() {
        val thread = worker ?: return
        worker = null
        thread.interrupt()
        thread.join()
    }

    override fun release() = stop()
    override fun isRunning() = worker != null
}
