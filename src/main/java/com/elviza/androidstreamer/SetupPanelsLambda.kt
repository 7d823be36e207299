/*
 * Wraps the setup views in a zero-argument function object. Invoking it calls
 * MainActivity.applySetupPanels with every captured value, in constructor order. sourceChanged is
 * passed as the box itself rather than its element, so the routine can read or replace the shared
 * callback.
 */
package com.elviza.androidstreamer

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.elviza.androidstreamer.config.CameraSource
import kotlin.jvm.internal.Ref

// Forwards the captured setup views to MainActivity when the setup panels need to be refreshed.
internal class SetupPanelsLambda(val sourceChanged: Ref.ObjectRef<() -> Unit>, val ipPanel: IpCameraSettingsPanel, val multiCameraPanel: MultiCameraSettingsPanel, val secondaryCameraControls: LinearLayout, val dualCameraSwap: CheckBox, val activity: MainActivity, val primaryZoomLabel: TextView, val primaryCameraMirror: CheckBox, val secondaryZoomLabel: TextView, val secondaryZoom: Spinner, val secondaryCameraMirror: CheckBox, val cameraHelp: TextView, val availableSources: List<CameraSource>, val sourceSpinner: Spinner) : () -> Unit {
    override fun invoke() {
        // Nothing is computed or cached here, so each invocation reruns the routine against the
        // same view instances.
        MainActivity.applySetupPanels(sourceChanged, ipPanel, multiCameraPanel, secondaryCameraControls, dualCameraSwap, activity, primaryZoomLabel, primaryCameraMirror, secondaryZoomLabel, secondaryZoom, secondaryCameraMirror, cameraHelp, availableSources, sourceSpinner)
    }
}
