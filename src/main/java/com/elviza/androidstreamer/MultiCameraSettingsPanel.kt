/*
 * Builds, in code, the settings group for a main camera name, a switching mode and three extra
 * camera slots, and turns the user's edits back into config values. The panel creates one inner
 * `Slot` per extra camera; each slot owns a source spinner and a details block, and hides or shows
 * parts of that block whenever the source changes. Views are filled from the constructor arguments
 * once and are not restored by the framework, so callers read the current values through
 * `mainName`, `mode` and `read`. `read(true)` can throw when an IP slot fails validation, so
 * callers must handle that.
 */
package com.elviza.androidstreamer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.elviza.androidstreamer.config.CAMERA_ZOOM_LEVELS
import com.elviza.androidstreamer.config.ExtraCamera
import com.elviza.androidstreamer.config.ExtraCameraSource
import com.elviza.androidstreamer.config.IpCameraSettings
import com.elviza.androidstreamer.config.MAX_CAMERA_NAME
import com.elviza.androidstreamer.config.MultiCameraMode
import com.elviza.androidstreamer.config.cameraZoomLabel
import com.elviza.androidstreamer.streaming.connectedUvcDevices
import com.elviza.androidstreamer.streaming.uvcCameraKey

/**
 * The Multi Cameras group in settings: the main camera's name, the switching mode and
 * the settings for cameras 2-4. Each slot picks a source (back / front / a connected
 * USB camera / an IP camera), gets its own name, zoom and mirroring, and IP slots get
 * address and credentials.
 */
internal class MultiCameraSettingsPanel(
    context: Context,
    mainName: String,
    mode: MultiCameraMode,
    saved: List<ExtraCamera>,
) : LinearLayout(context) {
    /**
     * Android picks the first state set that matches, so the checked entry must come before the
     * empty set, which matches every state.
     */
    private val tint = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(context.getColor(R.color.streamon_green), context.getColor(R.color.text_secondary)),
    )
    private val mainCameraName = input(context.getString(R.string.mc_main_name_hint), mainName)
    /**
     * The spinner position maps straight to an entry index, so the two labels below must be in the
     * same order as the entries are declared.
     */
    private val modes = MultiCameraMode.entries
    private val switching =
        spinner(listOf(context.getString(R.string.mc_mode_on_demand), context.getString(R.string.mc_mode_keep_running)), modes.indexOf(mode))
    /**
     * Slot numbers run 1..3 and are shown as cameras 2-4. Only the first saved entry per slot
     * number is used; duplicates and entries with other slot numbers are dropped.
     */
    private val slots: List<Slot> = (1..3).map { n -> Slot(n, saved.firstOrNull { it.slot == n }) }

    /**
     * Views stack top to bottom in the order they are added here.
     */
    init {
        orientation = VERTICAL
        addView(TextView(context).apply {
            text = context.getString(R.string.mc_title)
            textSize = 14f
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(context.getColor(R.color.text_primary))
            setPadding(0, dp(10), 0, dp(4))
        })
        addView(note(context.getString(R.string.mc_intro)))
        addView(mainCameraName, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(switching, LayoutParams(LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(6); bottomMargin = dp(6) })
        for (slot in slots) {
            addView(TextView(context).apply {
                // The heading shows the camera number, not the slot number: slot 1 shows as camera
                // 2.
                text = context.getString(R.string.mc_camera_n, slot.slot + 1)
                textSize = 13f
                setTypeface(Typeface.DEFAULT_BOLD)
                setTextColor(context.getColor(R.color.text_primary))
                setPadding(0, dp(8), 0, dp(2))
            })
            addView(slot.source, LayoutParams(LayoutParams.MATCH_PARENT, dp(52)))
            addView(slot.details, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        addView(note(context.getString(R.string.mc_note)))
    }

    /**
     * The text is trimmed before it is cut to MAX_CAMERA_NAME, so leading blanks do not use up the
     * length limit.
     */
    val mainName: String get() = mainCameraName.text.toString().trim().take(MAX_CAMERA_NAME)
    val mode: MultiCameraMode get() = modes[switching.selectedItemPosition]

    /**
     * The configured extra slots, in slot order, with gaps closed. With `validate`,
     * an IP slot whose settings don't validate throws.
     */
    fun read(validate: Boolean): List<ExtraCamera> =
        slots.mapNotNull { it.read(validate) }

    private inner class Slot(val slot: Int, camera: ExtraCamera?) {
        /**
         * A choice's position in this list is its spinner position. The order is none, rear,
         * front, each USB device, an unplugged saved USB camera, then IP.
         */
        val choices: List<SourceChoice> = buildList {
            add(SourceChoice(null, "", context.getString(R.string.mc_source_none)))
            add(SourceChoice(ExtraCameraSource.BUILT_IN, "", context.getString(R.string.mc_source_rear)))
            add(SourceChoice(ExtraCameraSource.BUILT_IN_FRONT, "", context.getString(R.string.mc_source_front)))
            // If listing USB devices throws, the slot offers no USB entries instead of failing.
            for (device in runCatching { connectedUvcDevices(context) }.getOrDefault(emptyList())) {
                // The label is manufacturer and product joined with a space. If both are missing,
                // or reading them throws, it falls back to "vendorId:productId".
                val name = runCatching { listOfNotNull(device.manufacturerName, device.productName).joinToString(" ") }
                    .getOrDefault("").ifBlank { "${device.vendorId}:${device.productId}" }
                add(SourceChoice(ExtraCameraSource.USB, uvcCameraKey(context, device), context.getString(R.string.mc_source_usb, name)))
            }
            // A saved USB slot whose camera is unplugged: keep it as a selectable
            // entry rather than silently switching its source.
            if (camera?.source == ExtraCameraSource.USB && none { it.usbKey == camera.usbKey }) {
                // The stored key stays as it is; only the label drops the "usb:" prefix.
                add(SourceChoice(ExtraCameraSource.USB, camera.usbKey, context.getString(R.string.mc_usb_missing, camera.usbKey.removePrefix("usb:"))))
            }
            add(SourceChoice(ExtraCameraSource.IP_CAMERA, "", context.getString(R.string.mc_source_ip)))
        }
        /**
         * A saved camera matches a choice by source alone, except USB, which must also match its
         * key. No saved camera, or no match, gives -1, which becomes 0 ("none"). For example, a
         * saved BUILT_IN_FRONT camera selects index 2.
         */
        val source = spinner(
            choices.map { it.label },
            choices.indexOfFirst {
                camera != null && it.source == camera.source &&
                    (it.source != ExtraCameraSource.USB || it.usbKey == camera.usbKey)
            }.coerceAtLeast(0),
        )
        val name = input(context.getString(R.string.mc_name_hint), camera?.name ?: "")
        /**
         * A saved zoom that is not in CAMERA_ZOOM_LEVELS falls back to the first level; with no
         * saved camera, 1f is looked up.
         */
        val zoom = spinner(CAMERA_ZOOM_LEVELS.map { cameraZoomLabel(it) }, CAMERA_ZOOM_LEVELS.indexOf(camera?.zoom ?: 1f).coerceAtLeast(0))
        val mirror = CheckBox(context).apply {
            text = context.getString(R.string.mc_mirror)
            setTextColor(Color.WHITE)
            buttonTintList = tint
            isChecked = camera?.mirrored == true
        }
        val ipAddress = input(context.getString(R.string.ip_address_hint), camera?.ip?.address ?: "")
        val ipUser = input(context.getString(R.string.ip_camera_username), camera?.ip?.username ?: "")
        val ipPassword = input(context.getString(R.string.ip_camera_password), camera?.ip?.password ?: "", password = true)
        val ipTcp = CheckBox(context).apply {
            text = context.getString(R.string.ip_tcp)
            setTextColor(Color.WHITE)
            buttonTintList = tint
            // TCP is checked by default when no IP settings were saved.
            isChecked = camera?.ip?.preferTcp ?: true
        }
        /**
         * There is no field to edit the certificate, so it is kept here and written back in
         * `read`; otherwise saving would erase it.
         */
        private val certificate: String = camera?.ip?.certificateSha256 ?: ""
        val details = LinearLayout(context).apply { orientation = VERTICAL }
        /**
         * `ipGroup` sits inside `details`, so hiding `details` also hides the IP fields.
         */
        val ipGroup = LinearLayout(context).apply { orientation = VERTICAL }

        init {
            ipGroup.addView(ipAddress, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            ipGroup.addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                addView(ipUser, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                addView(ipPassword, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            })
            ipGroup.addView(ipTcp)
            details.addView(name, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            details.addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(zoom, LayoutParams(0, dp(48), 1f))
                addView(mirror, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
            details.addView(ipGroup)
            // The listener is attached after the starting selection is set, so `refresh` runs once
            // by hand below to set the starting visibility.
            source.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    refresh()
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            refresh()
        }

        // The detail block only has a meaning once a source is picked; the IP fields only for an IP camera.
        fun refresh() {
            val selected = choices[source.selectedItemPosition].source
            details.visibility = if (selected == null) GONE else VISIBLE
            ipGroup.visibility = if (selected == ExtraCameraSource.IP_CAMERA) VISIBLE else GONE
        }

        /**
         * Returns null for "none", and `mapNotNull` in the panel's `read` then drops that slot.
         */
        fun read(validate: Boolean): ExtraCamera? {
            val choice = choices[source.selectedItemPosition]
            val cameraSource = choice.source ?: return null
            // Hidden IP fields are ignored for non-IP sources, which get default IpCameraSettings,
            // so leftover typed values are not saved.
            val ip = if (cameraSource == ExtraCameraSource.IP_CAMERA) {
                val settings = IpCameraSettings(
                    ipAddress.text.toString().trim(),
                    ipUser.text.toString(),
                    ipPassword.text.toString(),
                    false,
                    false,
                    ipTcp.isChecked,
                    certificate,
                )
                if (validate) {
                    // The validated settings become `ip`. On failure the error is thrown again
                    // with the camera number (slot + 1) and the first error's message, so the
                    // caller can tell which camera is wrong.
                    runCatching { settings.validated() }.getOrElse {
                        throw IllegalArgumentException(
                            context.getString(R.string.mc_ip_invalid, slot + 1, it.message ?: ""),
                        )
                    }
                } else {
                    settings
                }
            } else {
                IpCameraSettings()
            }
            // The USB key is blanked for every non-USB source, and zoom is read back by position
            // from the same level list that filled the spinner.
            return ExtraCamera(
                slot = slot,
                name = name.text.toString().trim().take(MAX_CAMERA_NAME),
                source = cameraSource,
                usbKey = if (cameraSource == ExtraCameraSource.USB) choice.usbKey else "",
                zoom = CAMERA_ZOOM_LEVELS[zoom.selectedItemPosition],
                mirrored = mirror.isChecked,
                ip = ip,
            )
        }
    }

    /**
     * A null `source` means "none"; `usbKey` is only filled in for USB entries.
     */
    private data class SourceChoice(val source: ExtraCameraSource?, val usbKey: String, val label: String)

    /**
     * Converts dp to pixels and truncates; for example 52 dp at density 2.75 is 143 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun note(value: String): TextView = TextView(context).apply {
        text = value
        setTextColor(context.getColor(R.color.text_secondary))
        textSize = 13f
        setPadding(0, dp(2), 0, dp(8))
    }

    /**
     * With saving turned off, the view does not restore its own text on recreation, so its content
     * comes only from `value`. Autofill is switched off on API 26 and above.
     */
    private fun input(hint: String, value: String, password: Boolean = false): EditText = EditText(context).apply {
        this.hint = hint
        setText(value)
        setTextColor(Color.WHITE)
        setHintTextColor(0xFF999999.toInt())
        isSingleLine = true
        minimumHeight = dp(48)
        // Password fields get the password type; other fields get the no-suggestions flag instead.
        inputType = InputType.TYPE_CLASS_TEXT or (if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        isSaveEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
    }

    private fun spinner(labels: List<String>, selected: Int): Spinner = Spinner(context).apply {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, labels).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // The selection is clamped to the label range. With no labels, the upper bound is raised
        // to 0, which avoids an invalid range.
        setSelection(selected.coerceIn(0, (labels.size - 1).coerceAtLeast(0)))
        setBackgroundResource(R.drawable.streamon_spinner_background)
        setPadding(dp(14), 0, dp(48), 0)
    }
}
