package com.elviza.androidstreamer

import android.content.DialogInterface
import android.view.TextureView
import android.widget.TextView
import com.elviza.androidstreamer.config.CameraSource
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

// Applies the captured camera image settings once the settings dialog is shown.
class CameraImageSettingsListener(val activity: MainActivity, val dialogRef: Ref.ObjectRef<*>, val label: TextView, val onChange: Function2<*, *, *>, val source: CameraSource, val mirror: Boolean, val scaleX: Float, val scaleY: Float, val rotate: Boolean, val autoFit: Boolean, val textureView: TextureView, val values: Map<*, *>, val cameraRef: Ref.ObjectRef<*>, val controlPanel: CameraImageControlPanel) : DialogInterface.OnShowListener {
    /**
     * The flags and scales were fixed when this listener was built, while the two refs are read
     * only when the dialog shows.
     */
    override fun onShow(di: DialogInterface?) {
        // The shown dialog is passed last and may be null.
        MainActivity.applyCameraImageSettings(activity, dialogRef, label, onChange, source, mirror, scaleX, scaleY, rotate, autoFit, textureView, values, cameraRef, controlPanel, di)
    }
}
