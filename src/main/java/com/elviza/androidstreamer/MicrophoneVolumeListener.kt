/*
 * Refreshes the microphone volume label on every progress change, whether it comes from the user
 * or from code, since fromUser is ignored. Starting and stopping a touch do nothing.
 */
package com.elviza.androidstreamer

import android.widget.SeekBar
import android.widget.TextView

class MicrophoneVolumeListener(
    private val microphoneVolumeLabel: TextView,
    private val activity: MainActivity,
    private val microphoneVolume: SeekBar
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean): Unit {
        MainActivity.refreshMicrophoneVolumeLabel(microphoneVolumeLabel, activity, microphoneVolume)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar): Unit {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar): Unit {
    }

}
