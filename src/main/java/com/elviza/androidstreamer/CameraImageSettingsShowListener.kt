/*
 * Runs when the camera image settings dialog appears and hands everything it captured to
 * MainActivity.onCameraImageSettingsShown, with the shown dialog added last.
 */
package com.elviza.androidstreamer

import android.content.DialogInterface
import android.view.TextureView
import android.widget.TextView
import com.elviza.androidstreamer.config.CameraSource
import kotlin.jvm.internal.Ref

class CameraImageSettingsShowListener(
    private val activity: MainActivity,
    private val pending: Ref.ObjectRef<Map<String, Int>>,
    private val statusLabel: TextView,
    private val onApply: (Map<String, Int>, Boolean) -> Unit,
    private val source: CameraSource,
    private val mirror: Boolean,
    private val scaleX: Float,
    private val scaleY: Float,
    private val enabled: Boolean,
    private val visible: Boolean,
    private val previewView: TextureView,
    private val values: Map<String, Int>,
    private val controlPanel: CameraImageControlPanel
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // The mirror, scale, enabled and visible values are fixed at construction. pending is a
        // shared holder, so its contents may have changed by the time the dialog shows.
        MainActivity.onCameraImageSettingsShown(
            activity, pending, statusLabel, onApply, source, mirror, scaleX, scaleY, enabled, visible,
            previewView, values, controlPanel, di
        )
    }

}
