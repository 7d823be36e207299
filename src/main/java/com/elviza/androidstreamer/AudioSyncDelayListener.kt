/*
 * Forwards audio input spinner selections to MainActivity.refreshAudioSyncDelay. It passes along
 * the captured panel, the shared active-key holder, the delay field, the per-key delay profiles,
 * the source list and both spinners.
 */
package com.elviza.androidstreamer

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.streaming.AudioInputOption
import kotlin.jvm.internal.Ref

class AudioSyncDelayListener(
    private val ipPanel: IpCameraSettingsPanel,
    private val activeAudioSyncKey: Ref.ObjectRef<String>,
    private val audioSyncDelay: EditText,
    private val audioSyncDelayProfiles: MutableMap<String, Int>,
    private val availableSources: List<CameraSource>,
    private val sourceSpinner: Spinner,
    private val audioInputOptions: List<AudioInputOption>,
    private val audioInputSpinner: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ): Unit {
        MainActivity.refreshAudioSyncDelay(
            ipPanel, activeAudioSyncKey, audioSyncDelay, audioSyncDelayProfiles, availableSources, sourceSpinner,
            audioInputOptions, audioInputSpinner
        )
    }

    /**
     * Clearing the selection leaves the delay field and the active key untouched, because only an
     * actual selection triggers a refresh.
     */
    override fun onNothingSelected(parent: AdapterView<*>?): Unit {
    }

}
