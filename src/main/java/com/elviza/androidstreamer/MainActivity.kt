package com.elviza.androidstreamer

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.AppConfigurationStore
import com.elviza.androidstreamer.config.AppExitApi
import com.elviza.androidstreamer.config.AppPlatform
import com.elviza.androidstreamer.config.ProvisioningApi
import com.elviza.androidstreamer.config.ProvisioningRequest
import com.elviza.androidstreamer.diagnostics.CrashReportStore
import com.elviza.androidstreamer.diagnostics.ProcessExitDiagnostics
import com.elviza.androidstreamer.diagnostics.StreamingDiagnostics
import com.elviza.androidstreamer.overlay.LocalScoreBus
import com.elviza.androidstreamer.service.StreamingService
import com.elviza.androidstreamer.service.StreamingStateBridge
import com.elviza.androidstreamer.streaming.StreamerState
import com.elviza.androidstreamer.update.AppUpdater
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private val mainHandler = Handler(Looper.getMainLooper())

    // The platform screen's web view and its LocalScoreBus token (0 while the platform screen is not shown).
    private var scoreboard: WebView? = null
    private var scoreToken = 0L

    /** The crash countdown's handler (CrashReopenRunnable), on the main thread. */
    val recoveryHandler = Handler(Looper.getMainLooper())
    private lateinit var updater: AppUpdater
    private var resumed = false
    // The root of the screen that may offer an update (sign-in or platform); it shows only while that screen does.
    private var updateScreen: View? = null
    private var exitDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppText.install(this)
        StreamingDiagnostics.initialize(this)
        ProcessExitDiagnostics.initialize(this)
        installCrashHandler()
        updater = AppUpdater(this, CanOfferAppUpdateReference(this), PrepareForAppUpdateReference(this), ResumeAfterAppUpdateReference(this), ::styleDialog)
        val crash = CrashReportStore(this).load()
        val configuration = AppConfigurationStore(this).load()
        when {
            crash != null -> showRecovery(crash)
            configuration == null -> showSignIn()
            else -> showPlatform(configuration)
        }
        updater.check()
    }

    override fun onResume() {
        super.onResume()
        scoreboard?.onResume()
        if (scoreToken != 0L) LocalScoreBus.foreground(true)
        resumed = true
        updater.onResume()
    }

    // AppUpdater offers an update only with window focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) updater.onResume()
    }

    override fun onPause() {
        resumed = false
        scoreboard?.onPause()
        if (scoreToken != 0L) LocalScoreBus.foreground(false)
        super.onPause()
    }

    override fun onDestroy() {
        leavePlatform()
        recoveryHandler.removeCallbacksAndMessages(null)
        updater.close()
        super.onDestroy()
    }

    /** AppUpdater's canPresent: resumed on the sign-in or platform screen, no stream live or starting, no dialog open. */
    fun canOfferAppUpdate(): Boolean = resumed && updateScreen?.isShown == true && exitDialog?.isShowing != true &&
        StreamingStateBridge.lastState(this) !in LIVE_STATES

    /** AppUpdater's beforeInstall: the streaming service stops before the installer opens. */
    fun prepareForAppUpdate(): Boolean {
        stopService(Intent(this, StreamingService::class.java))
        return true
    }

    /** AppUpdater's onInstallerClosed: the installer was cancelled or failed, so the table streams again. */
    fun resumeAfterAppUpdate() {
        if (AppConfigurationStore(this).load() != null) StreamingService.start(this)
    }

    /** The help tab's update check. */
    fun checkForUpdates() = updater.check(manual = true)

    private fun styleDialog(dialog: AlertDialog) {
        for (which in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)) {
            dialog.getButton(which)?.setTextColor(getColor(R.color.streamon_green))
        }
    }

    /** Stores an uncaught exception for the next start, then hands it on; once per process. */
    private fun installCrashHandler() {
        if (crashHandlerInstalled) return
        crashHandlerInstalled = true
        val crashes = CrashReportStore(applicationContext)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { crashes.save(thread.name, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    /** The last start ended in a crash: its report, copy, open again, and a few times the automatic reopen. */
    private fun showRecovery(report: String) {
        val column = screen()
        column.title(R.string.startup_problem_title)
        column.text(getString(R.string.startup_problem_desc))
        val countdown = column.text("")
        column.button(R.string.copy_crash_report) {
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(getString(R.string.startup_problem_title), report))
            Toast.makeText(this, R.string.crash_report_copied, Toast.LENGTH_SHORT).show()
        }
        column.button(R.string.try_opening_again) {
            CrashReportStore(this).clear()
            recreate()
        }
        column.text(report)
        if (automaticCrashReopens < AUTOMATIC_CRASH_REOPEN_LIMIT) {
            recoveryHandler.post(CrashReopenRunnable(this, Ref.IntRef().apply { element = 3 }, countdown))
        }
    }

    private fun confirmExit(configuration: AppConfiguration) {
        exitDialog = AlertDialog.Builder(this)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.exit) { _, _ -> exit(configuration) }
            .show()
            .also(::styleDialog)
    }

    /** Ends the table's active match (a failure does not keep the person in the app), stops streaming and leaves. */
    private fun exit(configuration: AppConfiguration) {
        thread(name = "exit") {
            runCatching { AppExitApi.abandonActiveMatch(configuration) }.onFailure { Log.w(TAG, "Could not end the active match: $it") }
            runOnUiThread {
                stopService(Intent(this, StreamingService::class.java))
                finishAndRemoveTask()
            }
        }
    }

    private fun showSignIn() {
        leavePlatform()
        val column = screen()
        column.title(R.string.choose_platform_title)
        column.text(getString(R.string.choose_platform_desc))
        val platforms = RadioGroup(this)
        val choices = AppPlatform.entries.map { platform ->
            RadioButton(this).apply {
                id = View.generateViewId()
                text = platform.label
                setTextColor(getColor(R.color.text_primary))
                platforms.addView(this)
            }
        }
        platforms.check(choices.first().id)
        column.addView(platforms)
        column.title(R.string.setup_heading_sign_in)
        column.text(getString(R.string.sign_in_desc))
        val pin = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        val fields = listOf(
            column.field(R.string.field_club_username, InputType.TYPE_CLASS_TEXT),
            column.field(R.string.field_club_pin, pin),
            column.field(R.string.field_table_number, InputType.TYPE_CLASS_TEXT),
            column.field(R.string.field_table_pin, pin),
        )
        val message = column.text("")
        column.button(R.string.sign_in_open) { button ->
            signIn(AppPlatform.entries[choices.indexOfFirst { it.isChecked }], fields, message, button)
        }
        updateScreen = column
    }

    private fun signIn(platform: AppPlatform, fields: List<EditText>, message: TextView, button: View) {
        val values = fields.map { it.text.toString().trim() }
        if (!values.all(NotBlankFunction)) {
            message.setText(R.string.err_enter_all)
            return
        }
        button.isEnabled = false
        message.setText(R.string.validating_table)
        val request = ProvisioningRequest(values[0], values[1], values[2], values[3])
        thread(name = "provisioning") {
            val result = runCatching {
                ProvisioningApi(platform).provision(request).also { AppConfigurationStore(this).save(it) }
            }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                result.onSuccess(::showPlatform).onFailure { error ->
                    button.isEnabled = true
                    // The server's refusal arrives as an IllegalStateException with its text.
                    message.text = (error as? IllegalStateException)?.message ?: getString(R.string.could_not_validate)
                }
            }
        }
    }

    private fun showPlatform(configuration: AppConfiguration) {
        leavePlatform()
        scoreToken = LocalScoreBus.attach(configuration.platform, configuration.tableId)
        val viewport = ScoreboardViewportLayout(this, configuration.platform)
        val errorPanel = column().apply {
            setBackgroundColor(getColor(R.color.app_background))
            visibility = View.GONE
            title(R.string.web_error_title)
        }
        val errorText = errorPanel.text("")
        errorPanel.text(getString(R.string.web_error_retrying))
        val load = object : Runnable {
            override fun run() {
                mainHandler.removeCallbacks(this)
                errorPanel.visibility = View.GONE
                scoreboard?.let { viewport.removeView(it); it.destroy() }
                scoreboard = scoreboardView(configuration) { error ->
                    errorText.text = error
                    errorPanel.visibility = View.VISIBLE
                    mainHandler.removeCallbacks(this)
                    mainHandler.postDelayed(this, WEB_RETRY_MS)
                }.also { viewport.addView(it) }
                scoreboard?.loadUrl(configuration.platform.appUrl)
            }
        }
        errorPanel.button(R.string.retry) { load.run() }
        val page = FrameLayout(this).apply {
            addView(viewport)
            addView(errorPanel)
        }
        val status = TextView(this).apply { setPadding(dp(16), dp(8), dp(16), dp(8)) }
        // The page takes the height that the status line and the buttons around it leave.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(context).apply {
                setPadding(dp(16), 0, dp(16), dp(8))
                button(R.string.exit) { confirmExit(configuration) }
            })
            updateScreen = this
        })
        load.run()
        StreamingService.start(this)
        // The streamer's state, as the service last published it, read every second.
        mainHandler.post(object : Runnable {
            override fun run() {
                val state = StreamingStateBridge.lastState(this@MainActivity)
                status.text = if (state == StreamerState.READY) getString(R.string.platform_ready_status)
                    else getString(R.string.streaming_status_format, state.label)
                status.setTextColor(getColor(when (state) {
                    StreamerState.READY, StreamerState.STOPPED -> R.color.status_waiting
                    StreamerState.STARTING -> R.color.status_starting
                    StreamerState.STREAMING, StreamerState.STREAMING_NO_AUDIO -> R.color.status_streaming
                    else -> R.color.status_error
                }))
                mainHandler.postDelayed(this, 1_000L)
            }
        })
    }

    private fun scoreboardView(configuration: AppConfiguration, onError: (String) -> Unit) = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        addJavascriptInterface(ScoreBridge(scoreToken), BRIDGE)
        webViewClient = ScoreboardClient(configuration, onError)
    }

    private fun leavePlatform() {
        mainHandler.removeCallbacksAndMessages(null)
        scoreboard?.destroy()
        scoreboard = null
        if (scoreToken != 0L) LocalScoreBus.detach()
        scoreToken = 0L
    }

    private inner class ScoreboardClient(
        private val configuration: AppConfiguration,
        private val onError: (String) -> Unit,
    ) : WebViewClient() {
        private val host = Uri.parse(configuration.platform.appUrl).host
        private var failed = false

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (request.url.host == host) return false
            try {
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this@MainActivity, R.string.toast_no_app_for_link, Toast.LENGTH_LONG).show()
            }
            return true
        }

        // Hands the table's authentication code to the platform's page once per save.
        override fun onPageFinished(view: WebView, url: String) {
            val store = AppConfigurationStore(this@MainActivity)
            if (failed || Uri.parse(url).host != host || !store.shouldInjectAuthenticationCode()) return
            val code = JSONObject.quote(configuration.tableAuthenticationCode)
            view.evaluateJavascript("localStorage.setItem('tableAuthenticationCode', $code);", null)
            store.disableAuthenticationCodeInjection()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) fail(getString(R.string.web_error_message))
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            if (request.isForMainFrame) fail(getString(R.string.web_error_http, response.statusCode))
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            handler.cancel()
            fail(getString(R.string.web_error_ssl))
        }

        // A web view whose renderer is gone cannot be used again: it leaves the screen, and the retry makes a new one.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
            if (scoreboard === view) scoreboard = null
            fail(getString(if (detail.didCrash()) R.string.web_error_crashed else R.string.web_error_released))
            return true
        }

        private fun fail(error: String) {
            failed = true
            onError(error)
        }
    }

    // The page pushes its score payloads here (JavaScript: AndroidStreamer.pushScore(json)); called on a WebView thread.
    private class ScoreBridge(private val token: Long) {
        @JavascriptInterface
        fun pushScore(payload: String): Boolean = LocalScoreBus.accept(token, payload)
    }

    /** A vertical column in a ScrollView, shown as the whole screen. */
    private fun screen(): LinearLayout = column().also { setContentView(ScrollView(this).apply { addView(it) }) }

    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(24), dp(16), dp(24), dp(16))
    }

    private fun LinearLayout.title(text: Int) = TextView(context).apply {
        setText(text)
        textSize = 22f
        setTextColor(getColor(R.color.text_primary))
        setPadding(0, dp(16), 0, dp(8))
    }.also(::addView)

    private fun LinearLayout.text(value: CharSequence) = TextView(context).apply {
        text = value
        textSize = 16f
        setTextColor(getColor(R.color.text_secondary))
    }.also(::addView)

    private fun LinearLayout.field(label: Int, inputType: Int): EditText {
        val field = EditText(context).apply {
            id = View.generateViewId()
            hint = getString(label)
            this.inputType = inputType
            setTextColor(getColor(R.color.text_primary))
            setHintTextColor(getColor(R.color.text_secondary))
        }
        text(getString(label)).labelFor = field.id
        return field.also(::addView)
    }

    private fun LinearLayout.button(text: Int, onClick: (View) -> Unit) = Button(context).apply {
        setText(text)
        setTextColor(getColor(R.color.text_primary))
        backgroundTintList = ColorStateList.valueOf(getColor(R.color.streamon_green))
        setOnClickListener(onClick)
    }.also(::addView)

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val WEB_RETRY_MS = 5_000L
        private const val BRIDGE = "AndroidStreamer"
        private const val TAG = "MainActivity"
        private const val AUTOMATIC_CRASH_REOPEN_LIMIT = 2
        private val LIVE_STATES = setOf(StreamerState.STARTING, StreamerState.STREAMING, StreamerState.STREAMING_NO_AUDIO)
        private var crashHandlerInstalled = false

        /** Reopens after a stored crash in this process (CrashReopenRunnable counts them); the countdown stops at the limit. */
        var automaticCrashReopens = 0
    }
}
