/*
 * Builds a vertical IP-camera settings form that is pre-filled from a saved IpCameraSettings and
 * read back with read(). The inputs and checkboxes are created as properties before init runs, so
 * init only lays them out between notes, a preset spinner and an apply button. The apply button
 * rewrites the typed address into a full URL using the chosen preset's protocol family and path.
 * Toggling camera audio calls onAudioChanged, which the host assigns after construction.
 */
package com.elviza.androidstreamer

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.elviza.androidstreamer.config.IpCameraPreset
import com.elviza.androidstreamer.config.IpCameraSettings
import java.net.URI

class IpCameraSettingsPanel(context: Context, saved: IpCameraSettings) : LinearLayout(context) {
    private val address = input(context.getString(R.string.ip_address_hint), saved.address)
    private val username = input(context.getString(R.string.ip_camera_username), saved.username)
    private val password = input(context.getString(R.string.ip_camera_password), saved.password, password = true)
    /**
     * The lambda reads onAudioChanged when the box is toggled, not when it is built, so a handler
     * assigned later is still picked up.
     */
    private val cameraAudio = checkbox(context, context.getString(R.string.ip_use_audio), saved.useCameraAudio) {
        onAudioChanged?.invoke()
    }
    private val corrected = checkbox(context, context.getString(R.string.ip_normal_lens), saved.correctedViewConfirmed)
    private val tcp = checkbox(context, context.getString(R.string.ip_tcp), saved.preferTcp)
    private val fingerprint = input(context.getString(R.string.ip_fingerprint_hint), saved.certificateSha256)

    /**
     * Stays null until the host sets it; the safe call above makes toggling a no-op until then.
     */
    var onAudioChanged: (() -> Unit)? = null
    val useCameraAudio: Boolean get() = cameraAudio.isChecked

    init {
        orientation = VERTICAL
        addView(note(context.getString(R.string.ip_intro_note)))
        val presets = IpCameraPreset.entries
        val spinner = Spinner(context)
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, presets.map { context.getString(it.labelRes) }).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        spinner.setBackgroundResource(R.drawable.streamon_spinner_background)
        spinner.setPadding(dp(14), 0, dp(48), 0)
        addView(spinner, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)).apply {
            topMargin = dp(6); bottomMargin = dp(6)
        })
        addView(address, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val apply = Button(context).apply {
            text = context.getString(R.string.ip_apply_path)
            isAllCaps = false
            textSize = 14f
            setTextColor(context.getColor(R.color.streamon_green))
            setBackgroundResource(R.drawable.streamon_spinner_background)
            backgroundTintList = null
            minimumHeight = dp(48)
            setOnClickListener {
                // The adapter was built from the same presets list in the same order, so the
                // spinner position indexes it directly.
                val preset = presets[spinner.selectedItemPosition]
                if (preset == IpCameraPreset.CUSTOM) return@setOnClickListener
                val parsed = address.text.toString().trim()
                    .let { if ("://" in it) it else "rtsp://$it" }
                    .let { runCatching { URI(it) } }.getOrNull()?.takeIf { !it.host.isNullOrBlank() && it.rawUserInfo == null }
                if (parsed == null) {
                    address.error = context.getString(R.string.ip_enter_host_first)
                } else {
                    // URI.host already brackets IPv6 literals, so the check only adds brackets to
                    // a colon-holding host that lacks them, keeping the later ":port" unambiguous.
                    val host = parsed.host!!.let { if (':' in it && !it.startsWith("[")) "[$it]" else it }
                    // HTTP presets keep https only when it was typed, and RTSP presets likewise
                    // keep rtsps; any other typed scheme falls back to plain http or rtsp.
                    val scheme = when {
                        preset.isHttp && parsed.scheme.equals("https", true) -> "https"
                        preset.isHttp -> "http"
                        parsed.scheme.equals("rtsps", true) -> "rtsps"
                        else -> "rtsp"
                    }
                    val defaultPort = when {
                        preset.isHttp && parsed.scheme.equals("https", true) -> 443
                        preset.isHttp -> 80
                        scheme == "rtsps" -> 322
                        else -> 554
                    }
                    // A typed port is kept only when its scheme belongs to the preset's protocol family.
                    val port = if (preset.isHttp == (parsed.scheme in listOf("http", "https")) && parsed.port > 0) parsed.port else defaultPort
                    address.setText("$scheme://$host:$port${preset.path}")
                }
            }
        }
        addView(apply, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(4); bottomMargin = dp(4)
        })
        val credentials = LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(username, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(password, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(credentials)
        // The first matching state set wins, so checked boxes get green and the empty set catches
        // every other state.
        val colors = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(context.getColor(R.color.streamon_green), context.getColor(R.color.text_secondary))
        )
        listOf(cameraAudio, corrected, tcp).forEach { it.buttonTintList = colors }
        addView(cameraAudio)
        addView(note(context.getString(R.string.ip_audio_note)))
        addView(tcp)
        addView(note(context.getString(R.string.ip_tcp_note)))
        addView(fingerprint, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(note(context.getString(R.string.ip_tls_note)))
        addView(corrected)
        addView(note(context.getString(R.string.ip_view_note)))
        addView(note(context.getString(R.string.ip_start_note)))
    }

    /**
     * Address and fingerprint are trimmed but username and password are kept exactly as typed;
     * validated() is applied only when validate is true.
     */
    fun read(validate: Boolean): IpCameraSettings {
        val raw = IpCameraSettings(
            address = address.text.toString().trim(),
            username = username.text.toString(),
            password = password.text.toString(),
            useCameraAudio = cameraAudio.isChecked,
            correctedViewConfirmed = corrected.isChecked,
            preferTcp = tcp.isChecked,
            certificateSha256 = fingerprint.text.toString().trim()
        )
        return if (validate) raw.validated() else raw
    }

    private fun note(text: String) = TextView(context).apply {
        this.text = text
        setTextColor(0xFFBBBBBB.toInt())
        textSize = 12f
    }

    /**
     * The change listener is attached only when a callback is given, so only the audio box reports
     * toggles.
     */
    private fun checkbox(context: Context, label: String, checked: Boolean, onChanged: (() -> Unit)? = null) = CheckBox(context).apply {
        text = label
        setTextColor(0xFFFFFFFF.toInt())
        isChecked = checked
        if (onChanged != null) setOnCheckedChangeListener { _, _ -> onChanged() }
    }

    private fun input(hintText: String, value: String, password: Boolean = false) = EditText(context).apply {
        hint = hintText
        setText(value)
        setTextColor(0xFFFFFFFF.toInt())
        setHintTextColor(0xFF999999.toInt())
        setSingleLine()
        minimumHeight = dp(48)
        typeface = Typeface.DEFAULT
        // Password fields get the password variation; others only turn off suggestions. Both are
        // combined with the text class.
        inputType = (if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) or
            InputType.TYPE_CLASS_TEXT
        // The view does not restore its own text after recreation, so the form always shows the
        // values passed in as saved.
        isSaveEnabled = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
    }

    /**
     * Converts dp to pixels and truncates, e.g. 48 at density 2.75 gives 132.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
