/*
 * Turns an input preference into a capture setup in a fixed order: select checks the record-audio
 * permission, resolves a matching device and picks a format, then open builds an AudioRecord from
 * that VerifiedAudioInput and pins it to the requested device. Refusals before any recorder exists
 * are raised as AudioInputUnavailableException with a localized message. Failed checks after the
 * record is built are rethrown only after the record has been released. bufferSize sizes the
 * recorder for the chosen format.
 */
package com.elviza.androidstreamer.streaming

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.AudioInputPreference

object AudioInputPreflight {
    fun select(context: Context, preference: AudioInputPreference): VerifiedAudioInput {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw AudioInputUnavailableException(
                AppText.get(R.string.ap_permission),
            )
        }
        // A null result from resolve means no device matched the preference, which is reported as
        // not connected.
        val candidate = AudioInputDevices.resolve(context, preference)
            ?: throw AudioInputUnavailableException(
                AppText.get(R.string.ap_not_connected),
            )
        return VerifiedAudioInput(candidate, formatFor(candidate.sampleRates, candidate.channelCounts))
    }

    /**
     * The first entry from AudioCapturePolicy wins, so that list's order decides which format is
     * preferred; an empty list throws.
     */
    fun formatFor(sampleRates: IntArray, channelCounts: IntArray): AudioCaptureFormat =
        AudioCapturePolicy.formats(sampleRates, channelCounts).firstOrNull()
            ?: throw AudioInputUnavailableException(
                AppText.get(R.string.ap_unsupported),
            )

    fun open(
        input: VerifiedAudioInput,
        checkpoint: (String) -> Unit = {},
    ): AudioRecord {
        // Each checkpoint name is passed before the native step it labels, so a caller can record
        // the last step reached.
        checkpoint("AudioRecord.build")
        val record = AudioRecord.Builder()
            .setAudioSource(input.audioSource)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(input.format.sampleRate)
                    .setChannelMask(input.format.channelMask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setBufferSizeInBytes(bufferSize(input.format))
            .build()
        // The built record holds native resources, so every failed check releases it before
        // rethrowing.
        try {
            check(record.state == AudioRecord.STATE_INITIALIZED) { "Android rejected ${input.format.label}" }
            checkpoint("AudioRecord.setPreferredDevice")
            check(record.setPreferredDevice(input.requestedDevice)) {
                "Android rejected the selected microphone"
            }
            return record
        } catch (failure: Exception) {
            checkpoint("AudioRecord.release after open failure")
            record.release()
            throw failure
        }
    }

    fun bufferSize(format: AudioCaptureFormat): Int {
        val minimum = AudioRecord.getMinBufferSize(
            format.sampleRate,
            format.channelMask,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code for unsupported parameters.
        require(minimum > 0) { "Android does not support ${format.label}" }
        // Doubles the larger of the platform minimum and 4096 bytes: a minimum of 3840 gives 8192,
        // and 7680 gives 15360.
        return maxOf(minimum, 4096) * 2
    }
}
