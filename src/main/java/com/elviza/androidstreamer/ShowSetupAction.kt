/*
 * Held as a no-argument function, this action calls MainActivity.onSetupSourceChanged with the
 * source-change holder, the camera panel, the zoom and mirror controls, the help text, the source
 * list and the spinner, all captured at construction. Its arguments match those
 * CameraSourceSelectionListener passes to refreshCameraHelp, plus the sourceChanged holder. Unlike
 * that listener, it does not refresh the audio sync delay.
 */
package com.elviza.androidstreamer

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.elviza.androidstreamer.config.CameraSource
import kotlin.jvm.internal.Ref

class ShowSetupAction(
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
    private val sourceSpinner: Spinner
) : Function0<Unit> {
    override fun invoke(): Unit {
        MainActivity.onSetupSourceChanged(
            sourceChanged, ipPanel, secondaryCameraControls, dualCameraSwap, activity, primaryZoomLabel,
            primaryCameraMirror, secondaryZoomLabel, secondaryZoom, secondaryCameraMirror, cameraHelp,
            availableSources, sourceSpinner
        )
    }

}
