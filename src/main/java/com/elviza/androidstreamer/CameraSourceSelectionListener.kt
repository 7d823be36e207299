/*
 * Reacts to a new camera source selection in three ordered steps: it refreshes the camera help and
 * camera-specific controls, then the audio sync delay for the chosen source and audio input, then
 * runs the callback currently held in sourceChanged. The callback is read through a Ref.ObjectRef
 * at selection time, so it can be assigned after this listener is built.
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

class CameraSourceSelectionListener(
    private val sourceChanged: Ref.ObjectRef<() -> Unit>,
    private val ipPanel: IpCameraSettingsPanel,
    private val secondaryCameraControls: LinearLayout,
    private val dualCameraSwap: CheckBox,
    private val activity: MainActivity,
    private val primaryZoomLabel: TextView,
    private val primaryCameraMirror: CheckBox,
    private val secondaryZoomLabel: TextView,
    private val secondaryZoom: Spinner,
    private val secondaryCameraMirror: CheckBox,
    private val cameraHelp: TextView,
    private val availableSources: List<CameraSource>,
    private val sourceSpinner: Spinner,
    private val activeAudioSyncKey: Ref.ObjectRef<String>,
    private val audioSyncDelay: EditText,
    private val audioSyncDelayProfiles: Map<String, Int>,
    private val audioInputOptions: List<AudioInputOption>,
    private val audioInputSpinner: Spinner
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ): Unit {
        // Help text and control visibility are updated first, so the UI already matches the new
        // source before the delay refresh and the callback run.
        MainActivity.refreshCameraHelp(
            ipPanel, secondaryCameraControls, dualCameraSwap, activity, primaryZoomLabel, primaryCameraMirror,
            secondaryZoomLabel, secondaryZoom, secondaryCameraMirror, cameraHelp, availableSources, sourceSpinner
        )
        // This is the same refresh that AudioSyncDelayListener does, so changing either the source
        // or the audio input re-derives the delay.
        MainActivity.refreshAudioSyncDelay(
            ipPanel, activeAudioSyncKey, audioSyncDelay, audioSyncDelayProfiles, availableSources, sourceSpinner,
            audioInputOptions, audioInputSpinner
        )
        // Runs last, after both refreshes. Reading element here rather than at construction picks
        // up whatever callback was assigned afterwards.
        sourceChanged.element.invoke()
    }

    override fun onNothingSelected(parent: AdapterView<*>?): Unit {
    }

}
