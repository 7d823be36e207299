/*
 * Forwards the dialog's show event to MainActivity.applyCameraImageSettings. Every constructor
 * value is passed through unchanged, followed by the dialog itself. The picture and preview values
 * are Ref.ObjectRef boxes, so the routine reads whatever their element holds at show time, and any
 * assignment it makes to element is shared with other code holding the same box.
 */
package com.elviza.androidstreamer

import android.content.DialogInterface
import android.view.TextureView
import android.widget.TextView
import com.elviza.androidstreamer.config.CameraImageSettings
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.config.PictureAdjustment
import kotlin.jvm.internal.Ref

// Applies the captured camera image settings once the settings dialog is shown.
class CameraImageSettingsListener(val activity: MainActivity, val picture: Ref.ObjectRef<PictureAdjustment>, val label: TextView, val onStatus: (String, Boolean) -> Unit, val source: CameraSource, val secondCameraOnLeft: Boolean, val primaryZoom: Float, val secondaryZoom: Float, val primaryMirrored: Boolean, val secondaryMirrored: Boolean, val textureView: TextureView, val values: Map<String, CameraImageSettings>, val preview: Ref.ObjectRef<Pair<(PictureAdjustment) -> Unit, () -> Unit>?>, val controlPanel: CameraImageControlPanel) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface?) {
        // The dialog parameter is nullable in this signature and is forwarded without a null
        // check.
        MainActivity.applyCameraImageSettings(activity, picture, label, onStatus, source, secondCameraOnLeft, primaryZoom, secondaryZoom, primaryMirrored, secondaryMirrored, textureView, values, preview, controlPanel, dialog)
    }
}
