/*
 * Shows a control panel for the camera picked in a spinner, with one row per camera control: a
 * choice spinner when the spec lists choices, otherwise a value button plus a seek bar, or a note
 * when the control is missing but always listed. attachCamera supplies each camera's
 * ManualCameraControls. Every edit goes through change, which marks the panel busy, calls
 * setValue, and handles the posted result. On success it stores the new values in the shared
 * values map, moves the widgets through valueViews and reports through onEdited; on failure it
 * restores the old value. Picture adjustments are built once in init, kept in picture and reported
 * through onPictureChanged, apart from the camera rows. After close, attachCamera and change do
 * nothing and late results are dropped.
 */
package com.elviza.androidstreamer

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.elviza.androidstreamer.config.CameraImageControl
import com.elviza.androidstreamer.config.CameraImageSettings
import com.elviza.androidstreamer.config.PictureAdjustment
import com.elviza.androidstreamer.streaming.CameraControlSpec
import com.elviza.androidstreamer.streaming.ManualCameraControls
import java.math.BigDecimal
import java.math.RoundingMode

/** Panel for exact camera control levels and picture adjustments. */
class CameraImageControlPanel(
  context: Context,
  cameraLabels: List<String>,
  private val onEdited:
    (
      cameraKey: String,
      settings: CameraImageSettings,
    ) -> Unit,
  private val onBusy: (Boolean) -> Unit,
  private var picture: PictureAdjustment = PictureAdjustment(),
  private val onPictureChanged: (PictureAdjustment) -> Unit = {},
) : LinearLayout(context) {
  // True from the start of a change until its result is handled; the row listeners check it so
  // that a second change is not started meanwhile.
  private var busy: Boolean = false

  // Set only by close; once true, it stays true.
  private var closed = false
  // Position in the camera spinner, also used as the key into cameras.
  private var selectedCamera = 0
  // Camera index to its controls, filled by attachCamera whether or not that camera is shown.
  private val cameras = mutableMapOf<Int, ManualCameraControls>()
  // Last value known to be applied for each control of the shown camera; cleared on each rebuild,
  // used to skip re-selections and to roll back a failed change.
  private val values = mutableMapOf<CameraImageControl, Double>()
  // For each control, a callback that moves that row's widgets to a given value.
  private val valueViews = mutableMapOf<CameraImageControl, (Double) -> Unit>()
  private val rows = LinearLayout(context).apply { orientation = VERTICAL }
  private val pictureRows = LinearLayout(context).apply { orientation = VERTICAL }
  // One status line reused for the hint, waiting, applying, updated and failure texts.
  private val message = label(context.getString(R.string.cip_open_hint), secondary = true)
  private val selector =
    Spinner(context).apply {
      adapter =
        ArrayAdapter(context, android.R.layout.simple_spinner_item, cameraLabels).apply {
          setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
      setBackgroundResource(R.drawable.streamon_spinner_background)
      contentDescription = context.getString(R.string.cip_camera_to_adjust)
      onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
          parent: AdapterView<*>?,
          view: View?,
          position: Int,
          id: Long,
        ) {
          // Rebuilds the rows for the new camera; if that camera has not been attached yet, only
          // the waiting text shows.
          selectedCamera = position
          showControls()
        }
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
      }
    }

  init {
    orientation = VERTICAL
    setPadding(dp(12), 0, 0, 0)
    addView(selector, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))
    addView(message, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    // The camera controls and the picture adjustments scroll together.
    addView(
      ScrollView(context).apply {
        isFillViewport = false
        addView(LinearLayout(context).apply {
          orientation = VERTICAL
          addView(rows)
          addView(pictureRows)
        })
      },
      LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
    )
    showPicture()
  }

  private fun showPicture() {
    pictureRows.removeAllViews()
    pictureRows.addView(label(context.getString(R.string.pic_title)).styleAsTitle(18))
    pictureRows.addView(label(context.getString(R.string.pic_hint), secondary = true))
    val refreshers = mutableListOf<() -> Unit>()
    // Maps the IntRange onto a seek bar running from 0; for a range of -50..50, max is 100 and a
    // value of 0 sits at progress 50.
    fun slider(
      labelId: Int,
      range: IntRange,
      read: (PictureAdjustment) -> Int,
      write: (PictureAdjustment, Int) -> PictureAdjustment,
    ) {
      val name = label("")
      fun show() {
        val current = read(picture)
        // A plus sign appears only for positive values in ranges that go below zero, e.g. "+20 %";
        // a range starting at 0 shows "20 %".
        name.text =
          "${context.getString(labelId)}: ${
            if (current > 0 && range.first < 0) "+" else ""
          }$current %"
      }
      val bar = SeekBar(context).apply {
        max = range.last - range.first
        progress = read(picture) - range.first
        progressTintList =
          ColorStateList.valueOf(
            context.getColor(R.color.streamon_green),
          )
        thumbTintList = progressTintList
        contentDescription = context.getString(labelId)
        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
          override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
            // Progress set by the refreshers is not from the user, so a reset does not report once
            // per bar.
            if (!fromUser) return
            // Progress is shifted back by range.first, written into a copy and passed through
            // clamped before it is stored and reported.
            picture = write(picture, range.first + value).clamped()
            show()
            onPictureChanged(picture)
          }
          override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
          override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
      }
      show()
      // Used by the reset button to bring the label and bar back in line with picture.
      refreshers.add {
        show()
        bar.progress = read(picture) - range.first
      }
      pictureRows.addView(name)
      pictureRows.addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, dp(38)))
    }
    slider(R.string.pic_contrast, PictureAdjustment.CONTRAST_RANGE, { p ->
      p.contrast
    }) { p, v -> p.copy(contrast = v) }
    slider(R.string.pic_saturation, PictureAdjustment.SATURATION_RANGE, { p ->
      p.saturation
    }) { p, v -> p.copy(saturation = v) }
    slider(R.string.pic_sharpen, PictureAdjustment.SHARPEN_RANGE, { p ->
      p.sharpen
    }) { p, v -> p.copy(sharpen = v) }
    pictureRows.addView(
      Button(context).apply {
        text = context.getString(R.string.pic_reset)
        isAllCaps = false
        textSize = 13f
        setTextColor(context.getColor(R.color.streamon_green))
        setOnClickListener {
          // Restores the default adjustment, refreshes all three sliders, then reports a single
          // change.
          picture = PictureAdjustment()
          refreshers.forEach { it() }
          onPictureChanged(picture)
        }
      },
      LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
    )
  }

  // Rebuilds the rows only when the attached camera is the one currently shown.
  fun attachCamera(index: Int, controls: ManualCameraControls) {
    if (closed) return
    cameras[index] = controls
    if (index == selectedCamera) showControls()
  }

  fun close() { closed = true }

  // Starts from empty rows and maps, then walks CameraImageControl.entries in declared order, so
  // the rows follow that order and not the order of the camera's spec list.
  private fun showControls() {
    rows.removeAllViews()
    valueViews.clear()
    values.clear()
    val controls = cameras[selectedCamera]
    if (controls == null) {
      message.text = context.getString(R.string.cip_waiting)
      return
    }
    message.text = context.getString(R.string.cip_autofocus_hint)
    // If two specs name the same control, associateBy keeps the last one.
    val specs = controls.controls.associateBy { it.control }
    CameraImageControl.entries.forEach { control ->
      val spec = specs[control] ?: if (control.alwaysListed) null else return@forEach
      rows.addView(label(control.label).styleAsTitle(10))
      if (spec == null) {
        rows.addView(
          label(
            context.getString(
              if (control == CameraImageControl.FOCUS) R.string.cip_focus_unavailable
              else R.string.cip_not_supported,
            ),
            secondary = true,
          ),
        )
        return@forEach
      }
      if (control == CameraImageControl.FOCUS) {
        rows.addView(label(context.getString(R.string.cip_focus_manual_note), secondary = true))
      }
      if (control == CameraImageControl.EXPOSURE_COMPENSATION) {
        rows.addView(label(context.getString(R.string.cip_ev_note), secondary = true))
      }
      // Seeds values so the spinner check and a failed change have a value to compare with and
      // restore.
      values[control] = spec.currentValue
      if (spec.choices.isNotEmpty()) {
        val spinner = Spinner(context).apply {
          adapter = ArrayAdapter(
            context,
            android.R.layout.simple_spinner_item,
            spec.choices.map { it.label },
          ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
          setBackgroundResource(R.drawable.streamon_spinner_background)
          contentDescription = control.label
          // indexOfFirst gives -1 when the current value is not among the choices; coerceAtLeast
          // turns that into the first entry.
          setSelection(
            spec.choices.indexOfFirst { it.value == spec.currentValue }.coerceAtLeast(0),
          )
          onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
              parent: AdapterView<*>?,
              view: View?,
              position: Int,
              id: Long,
            ) {
              val value = spec.choices.getOrNull(position)?.value ?: return
              // Ignore selections that only re-seat the value already applied.
              if (busy || values[control] == value) return
              change(controls, spec, value)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
          }
        }
        rows.addView(spinner, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))
        valueViews[control] = { value ->
          spinner.setSelection(
            spec.choices.indexOfFirst { it.value == value }.coerceAtLeast(0),
          )
        }
        return@forEach
      }
      // Shows the formatted value; tapping it opens enterValue for typing an exact number.
      val valueButton = Button(context).apply {
        isAllCaps = false
        textSize = 13f
        setTextColor(context.getColor(R.color.streamon_green))
        setBackgroundColor(Color.TRANSPARENT)
        minHeight = dp(36)
        minimumHeight = dp(36)
        contentDescription =
          context.getString(R.string.cip_enter_exact, control.inlineLabel)
        setOnClickListener { enterValue(controls, spec) }
      }
      val bar = SeekBar(context).apply {
        // Fixed 0–1000 resolution; spec.fromProgress and spec.progress convert between progress
        // and the control's value.
        max = 1000
        progressTintList = ColorStateList.valueOf(
          context.getColor(R.color.streamon_green),
        )
        thumbTintList = progressTintList
        contentDescription = control.label
        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
          private fun valueAt(seekBar: SeekBar): Double = spec.fromProgress(seekBar.progress)

          override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // While dragging, only the value text follows the thumb; nothing is sent to the
            // camera.
            if (fromUser) valueButton.text = formatValue(valueAt(seekBar), spec.unit)
          }
          override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
          // The value is sent once, when the thumb is released, and only if no change is pending.
          override fun onStopTrackingTouch(seekBar: SeekBar) {
            if (!busy) change(controls, spec, valueAt(seekBar))
          }
        })
      }
      rows.addView(valueButton, LayoutParams(LayoutParams.MATCH_PARENT, dp(36)))
      rows.addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, dp(38)))
      rows.addView(
        label(
          "${number(spec.minimum)} – ${number(spec.maximum)} ${spec.unit}",
          secondary = true,
        ),
      )
      valueViews[control] = { value ->
        valueButton.text = formatValue(value, spec.unit)
        bar.progress = spec.progress(value)
      }
      // Sets the new row's button text and bar to the camera's current value.
      valueViews[control]?.invoke(spec.currentValue)
    }
    // The reset button appears only when the camera reported at least one spec.
    if (specs.isNotEmpty()) {
      rows.addView(
        Button(context).apply {
          text = context.getString(R.string.cip_reset)
          isAllCaps = false
          textSize = 13f
          setTextColor(context.getColor(R.color.streamon_green))
          setOnClickListener { resetCamera(controls, specs.values.toList()) }
        },
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
      )
    }
  }

  // Runs one setValue request; next runs only after a successful result, which lets resetCamera
  // chain its steps one at a time.
  private fun change(
    camera: ManualCameraControls,
    spec: CameraControlSpec,
    value: Double,
    next: (() -> Unit)? = null,
  ) {
    if (closed) return
    setBusy(true)
    message.text = context.getString(R.string.cip_applying, spec.control.inlineLabel)
    // post moves the result handling onto the view's UI thread before any widgets are touched.
    camera.setValue(spec.control, value) { result ->
      post {
        if (closed) return@post
        setBusy(false)
        result.onSuccess { update ->
          values.putAll(update.values)
          // values is updated before the widgets are moved, so a spinner re-selected here sees an
          // equal value and does not start another change. The update may also carry other
          // controls, which are all moved.
          update.values.forEach { (control, value) -> valueViews[control]?.invoke(value) }
          onEdited(camera.cameraKey, update.settings)
          message.text = context.getString(R.string.cip_updated)
        }
        result.exceptionOrNull()?.let { failure ->
          values[spec.control]?.let { old -> valueViews[spec.control]?.invoke(old) }
          message.text =
            failure.message ?: context.getString(R.string.cip_apply_failed)
        }
        // On failure next is not called, so a reset chain stops at the first failed control.
        if (result.isSuccess) next?.invoke()
      }
    }
  }

  // Applies defaults one control at a time: with three specs, the first default is sent, its
  // success call recurses with the other two, and the chain ends when the list is empty.
  private fun resetCamera(camera: ManualCameraControls, specs: List<CameraControlSpec>) {
    val spec = specs.firstOrNull() ?: return
    change(camera, spec, spec.defaultValue) { resetCamera(camera, specs.drop(1)) }
  }

  private fun enterValue(camera: ManualCameraControls, spec: CameraControlSpec) {
    val field = EditText(context).apply {
      inputType =
        InputType.TYPE_CLASS_NUMBER or
          InputType.TYPE_NUMBER_FLAG_SIGNED or
          InputType.TYPE_NUMBER_FLAG_DECIMAL
      // Prefills the last applied value, falling back to the spec's current value.
      setText(number(values[spec.control] ?: spec.currentValue))
      selectAll()
    }
    val dialog = AlertDialog.Builder(context)
      .setTitle(spec.control.label)
      .setMessage("${number(spec.minimum)} – ${number(spec.maximum)} ${spec.unit}")
      .setView(field)
      .setNegativeButton(R.string.cancel, null)
      .setPositiveButton(R.string.apply, null)
      .create()
    // The positive button's click handler is replaced after the dialog is shown, so invalid input
    // keeps the dialog open with an error instead of the default dismiss.
    dialog.setOnShowListener {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        // A comma is taken as the decimal separator, so "1,5" parses as 1.5.
        val value = field.text.toString().trim().replace(',', '.').toDoubleOrNull()
        // Accepts only finite numbers within the spec's inclusive bounds.
        if (value != null && value.isFinite() && value in spec.minimum..spec.maximum) {
          dialog.dismiss()
          change(camera, spec, value)
        } else {
          field.error = context.getString(R.string.cip_range_error)
        }
      }
    }
    dialog.show()
  }

  // Disables the camera selector and every view under rows, recursively; the picture sliders stay
  // enabled.
  private fun setBusy(value: Boolean) {
    busy = value
    selector.isEnabled = !value
    fun enable(view: View) {
      view.isEnabled = !value
      if (view is ViewGroup) for (i in 0 until view.childCount) enable(view.getChildAt(i))
    }
    enable(rows)
    onBusy(value)
  }

  private fun label(value: String, secondary: Boolean = false) =
    TextView(context).apply {
      text = value
      textSize = if (secondary) 11f else 14f
      setTextColor(
        context.getColor(
          if (secondary) R.color.text_secondary else R.color.text_primary,
        ),
      )
      gravity = Gravity.START
      setPadding(0, dp(4), 0, dp(4))
    }

  private fun TextView.styleAsTitle(top: Int) = apply {
    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    setPadding(0, dp(top), 0, 0)
  }

  // Plain decimal, never scientific notation.
  private fun number(value: Double): String = BigDecimal.valueOf(value)
    .setScale(6, RoundingMode.HALF_UP)
    .stripTrailingZeros()
    .toPlainString()

  /** Formats a value with its unit for the value button. */
  private fun formatValue(value: Double, unit: String): String {
    // EV values show their sign and at most two decimals.
    val signed = if (unit == "EV") {
      // EV keeps at most two decimals and adds a sign to positive values: 0.333 gives "0.33", and
      // 1.0 gives "+1".
      val decimal = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
      val text = decimal.toPlainString()
      if (value > 0) "+$text" else text
    } else {
      // Other units get up to six decimals with trailing zeros removed, e.g. 0.1234567 gives
      // "0.123457".
      number(value)
    }
    return context.getString(R.string.cip_tap_to_type, "$signed $unit").trim()
  }

  // Scales by the screen density and truncates; 12 at density 2.75 gives 33 pixels.
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
