/*
 * Reacts to source spinner selections by running two MainActivity refresh routines and then the
 * callback stored in a shared box. The first routine gets the camera-related views and the source
 * list. The second gets the audio sync key box, the delay field, the per-key delay map and the
 * audio input choices. Both refreshes finish before the change callback runs.
 */
package com.elviza.androidstreamer

import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.streaming.AudioInputOption
import kotlin.jvm.internal.Ref

// Refreshes the camera help and audio sync delay when another source is picked, then notifies the change callback.
class SourceSelectionListener internal constructor(internal val sourceChanged: Ref.ObjectRef<() -> Unit>, internal val ipPanel: IpCameraSettingsPanel, internal val multiCameraPanel: MultiCameraSettingsPanel, internal val secondaryCameraControls: LinearLayout, internal val dualCameraSwap: CheckBox, internal val activity: MainActivity, internal val primaryZoomLabel: TextView, internal val primaryCameraMirror: CheckBox, internal val secondaryZoomLabel: TextView, internal val secondaryZoom: Spinner, internal val secondaryCameraMirror: CheckBox, internal val cameraHelp: TextView, internal val availableSources: List<CameraSource>, internal val sourceSpinner: Spinner, internal val activeAudioSyncKey: Ref.ObjectRef<String>, internal val audioSyncDelay: EditText, internal val audioSyncDelayProfiles: MutableMap<String, Int>, internal val audioInputOptions: List<AudioInputOption>, internal val audioInputSpinner: Spinner) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position and id are not passed on, only sourceSpinner itself.
        MainActivity.refreshCameraHelp(ipPanel, multiCameraPanel, secondaryCameraControls, dualCameraSwap, activity, primaryZoomLabel, primaryCameraMirror, secondaryZoomLabel, secondaryZoom, secondaryCameraMirror, cameraHelp, availableSources, sourceSpinner)
        // activeAudioSyncKey is a box and audioSyncDelayProfiles is a mutable map, so this routine
        // can change state that later selections see.
        MainActivity.refreshAudioSyncDelay(ipPanel, activeAudioSyncKey, audioSyncDelay, audioSyncDelayProfiles, availableSources, sourceSpinner, audioInputOptions, audioInputSpinner)
        // The callback is read from the box at this moment, so a function assigned after
        // construction is the one invoked.
        sourceChanged.element.invoke()
    }

    /**
     * A cleared selection runs neither refresh and does not call the change callback.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
