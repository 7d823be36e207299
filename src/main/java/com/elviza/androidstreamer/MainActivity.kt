/*
 * Runs the app's single activity, which rebuilds its whole content in code for each screen: crash
 * recovery, platform sign-in, the platform's web page with the streaming status, and the
 * PIN-protected settings. onCreate picks the first screen from the stored crash report and the
 * stored configuration. Provisioning and the settings' save write an AppConfiguration through
 * AppConfigurationStore, start StreamingService and then show the platform screen (or, for save,
 * optionally the rebuilt settings). Every screen builder calls leavePlatform first, which clears
 * mainHandler, destroys the web view and detaches the LocalScoreBus token, so the old screen's
 * timers and bridge stop before new ones start. Network calls run on their own threads and post
 * back with runOnUiThread, most of them checking isDestroyed before touching views.
 */
package com.elviza.androidstreamer

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.InputType
import android.view.TextureView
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
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.AppConfigurationStore
import com.elviza.androidstreamer.config.AppExitApi
import com.elviza.androidstreamer.config.AppPlatform
import com.elviza.androidstreamer.config.AudioInputPreference
import com.elviza.androidstreamer.config.CAMERA_ZOOM_LEVELS
import com.elviza.androidstreamer.config.CameraImageSettings
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.config.MAX_AUDIO_SYNC_OFFSET_MS
import com.elviza.androidstreamer.config.MAX_MICROPHONE_VOLUME_PERCENT
import com.elviza.androidstreamer.config.MIN_AUDIO_SYNC_OFFSET_MS
import com.elviza.androidstreamer.config.MIN_MICROPHONE_VOLUME_PERCENT
import com.elviza.androidstreamer.config.PictureAdjustment
import com.elviza.androidstreamer.config.ProvisioningApi
import com.elviza.androidstreamer.config.ProvisioningRequest
import com.elviza.androidstreamer.config.TablePinRejectedException
import com.elviza.androidstreamer.config.TablePinValidationApi
import com.elviza.androidstreamer.config.audioSyncProfileKey
import com.elviza.androidstreamer.config.cameraZoomLabel
import com.elviza.androidstreamer.diagnostics.DiagnosticsUploadApi
import com.elviza.androidstreamer.diagnostics.CrashReportStore
import com.elviza.androidstreamer.diagnostics.ProcessExitDiagnostics
import com.elviza.androidstreamer.diagnostics.StreamingDiagnostics
import com.elviza.androidstreamer.overlay.LocalScoreBus
import com.elviza.androidstreamer.service.StreamingService
import com.elviza.androidstreamer.service.StreamingStateBridge
import com.elviza.androidstreamer.streaming.StreamerState
import com.elviza.androidstreamer.overlay.ScoreOverlayPreview
import com.elviza.androidstreamer.streaming.AudioInputDevices
import com.elviza.androidstreamer.streaming.AudioInputOption
import com.elviza.androidstreamer.streaming.AudioInputTestSession
import com.elviza.androidstreamer.streaming.CameraPreviewSession
import com.elviza.androidstreamer.streaming.DualCameraPreviewSession
import com.elviza.androidstreamer.streaming.ManualCameraControls
import com.elviza.androidstreamer.streaming.SmoothFpsMemory
import com.elviza.androidstreamer.streaming.UploadSpeedTest
import com.elviza.androidstreamer.streaming.cameraSourceDescription
import com.elviza.androidstreamer.streaming.connectedUvcDevices
import com.elviza.androidstreamer.streaming.uvcCameraKey
import java.io.IOException
import com.elviza.androidstreamer.update.AppUpdater
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Carries the platform screen's web retry and its one-second status poll; leavePlatform
     * removes every callback on it, so anything else posted here would also be dropped on the next
     * screen change.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // The platform screen's web view and its LocalScoreBus token (0 while the platform screen is not shown).
    private var scoreboard: WebView? = null
    /**
     * onResume, onPause and leavePlatform test this for nonzero before calling LocalScoreBus, so
     * foreground and detach are only reported while a token from attach is held.
     */
    private var scoreToken = 0L

    // Leaves the settings while they show (the back button); null on other screens.
    private var settingsBack: (() -> Unit)? = null
    // The microphone test that waits for the RECORD_AUDIO permission.
    private var pendingMicrophoneTest: (() -> Unit)? = null

    /** Gives a shown dialog the app's colours. */
    private val dialogStyle: (AlertDialog) -> Unit = { dialog ->
        dialog.window?.setBackgroundDrawableResource(R.color.surface)
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .forEach { dialog.getButton(it)?.setTextColor(getColor(R.color.streamon_green)) }
    }

    /** The crash countdown's handler (CrashReopenRunnable), on the main thread. */
    val recoveryHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in onCreate before check(); onResume, onWindowFocusChanged and onDestroy all run
     * after onCreate, so they always find it set.
     */
    private lateinit var updater: AppUpdater
    /**
     * True only between onResume and onPause; canOfferAppUpdate requires it.
     */
    private var resumed = false
    // The root of the screen that may offer an update (sign-in, platform or settings); it shows only while that screen does.
    private var updateScreen: View? = null
    /**
     * Only the exit confirmation is kept here; canOfferAppUpdate declines while this dialog is
     * showing.
     */
    private var exitDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs first, so any code from here on that has no Context can already read strings
        // through AppText.
        AppText.install(this)
        StreamingDiagnostics.initialize(this)
        ProcessExitDiagnostics.initialize(this)
        // Guarded by a companion flag, so recreate() after a crash report does not wrap the
        // process's handler a second time.
        installCrashHandler()
        // The three references wrap this activity and are handed to AppUpdater with dialogStyle,
        // which it uses for its own dialogs.
        updater = AppUpdater(this, CanOfferAppUpdateReference(this), PrepareForAppUpdateReference(this), ResumeAfterAppUpdateReference(this), dialogStyle)
        val crash = CrashReportStore(this).load()
        val configuration = AppConfigurationStore(this).load()
        // A stored crash report takes precedence: with both a report and a configuration stored,
        // the recovery screen shows, and the platform screen waits until the report is cleared.
        when {
            crash != null -> showRecovery(crash)
            configuration == null -> showSignIn()
            else -> showPlatform(configuration)
        }
        // The check starts whatever screen is shown; whether an update is then offered depends on
        // canOfferAppUpdate.
        updater.check()
    }

    override fun onResume() {
        super.onResume()
        // The web view's pause and resume follow the activity's, so the page is held while the
        // activity is in the background.
        scoreboard?.onResume()
        // Tells LocalScoreBus the platform screen is in front, only while its token is attached.
        if (scoreToken != 0L) LocalScoreBus.foreground(true)
        resumed = true
        // Runs after resumed is set, so canOfferAppUpdate can already pass its first condition
        // when the updater asks.
        updater.onResume()
    }

    // AppUpdater offers an update only with window focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs and system windows close, which gives the updater another
        // chance to offer.
        if (hasFocus) updater.onResume()
    }

    override fun onPause() {
        // Cleared before super.onPause, so canOfferAppUpdate answers false from the very start of
        // pausing.
        resumed = false
        scoreboard?.onPause()
        if (scoreToken != 0L) LocalScoreBus.foreground(false)
        super.onPause()
    }

    override fun onDestroy() {
        // Releases the web view, the handler's callbacks and the score bus token even when the
        // platform screen was not the last one shown; every step tolerates that.
        leavePlatform()
        // Drops any pending step of the crash countdown posted by showRecovery, so none runs after
        // destruction.
        recoveryHandler.removeCallbacksAndMessages(null)
        updater.close()
        super.onDestroy()
    }

    /** AppUpdater's canPresent: resumed on the sign-in, platform or settings screen, no stream live or starting, no dialog open. */
    fun canOfferAppUpdate(): Boolean = resumed && updateScreen?.isShown == true && exitDialog?.isShowing != true &&
        StreamingStateBridge.lastState(this) !in LIVE_STATES

    /** AppUpdater's beforeInstall: the streaming service stops before the installer opens. */
    fun prepareForAppUpdate(): Boolean {
        // The return value is always true here; the service is asked to stop before the updater
        // goes on.
        stopService(Intent(this, StreamingService::class.java))
        return true
    }

    /** AppUpdater's onInstallerClosed: the installer was cancelled or failed, so the table streams again. */
    fun resumeAfterAppUpdate() {
        // Restarts the service only when a configuration is stored; a logged-off device stays
        // stopped.
        if (AppConfigurationStore(this).load() != null) StreamingService.start(this)
    }

    /** The help tab's update check. */
    fun checkForUpdates() = updater.check(manual = true)

    /** Stores an uncaught exception for the next start, then hands it on; once per process. */
    private fun installCrashHandler() {
        // The flag lives in the companion object, so it holds for the whole process across
        // activity instances.
        if (crashHandlerInstalled) return
        crashHandlerInstalled = true
        val crashes = CrashReportStore(applicationContext)
        // The previous handler is kept and called after saving, so the process still ends the way
        // it would without this one.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { crashes.save(thread.name, error) }
            // With no previous handler the saved report is the only effect.
            previous?.uncaughtException(thread, error)
        }
    }

    /** The last start ended in a crash: its report, copy, open again, and a few times the automatic reopen. */
    private fun showRecovery(report: String) {
        val column = screen()
        column.title(R.string.startup_problem_title)
        column.text(getString(R.string.startup_problem_desc))
        // Left empty here and handed to CrashReopenRunnable along with the handler.
        val countdown = column.text("")
        column.button(R.string.copy_crash_report) {
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(getString(R.string.startup_problem_title), report))
            Toast.makeText(this, R.string.crash_report_copied, Toast.LENGTH_SHORT).show()
        }
        column.button(R.string.try_opening_again) {
            // The report is cleared before recreate, so the next onCreate finds none and goes on
            // to sign-in or the platform screen.
            CrashReportStore(this).clear()
            recreate()
        }
        column.text(report)
        // automaticCrashReopens lives in the companion object and survives recreate within the
        // process; with a limit of 2 the countdown is posted at 0 or 1, and from 2 on only the
        // manual buttons remain.
        if (automaticCrashReopens < AUTOMATIC_CRASH_REOPEN_LIMIT) {
            // The runnable gets the activity, a mutable counter starting at 3 and the countdown
            // view.
            recoveryHandler.post(CrashReopenRunnable(this, Ref.IntRef().apply { element = 3 }, countdown))
        }
    }

    private fun confirmExit(configuration: AppConfiguration) {
        // Stored so canOfferAppUpdate can see it; dialogStyle runs after show because AlertDialog
        // hands out its buttons only once the dialog exists.
        exitDialog = AlertDialog.Builder(this)
            .setTitle(R.string.exit_title)
            .setMessage(R.string.exit_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.exit) { _, _ -> exit(configuration) }
            .show()
            .also(dialogStyle)
    }

    /** Ends the table's active match (a failure does not keep the person in the app), stops streaming and leaves. */
    private fun exit(configuration: AppConfiguration) {
        // The match is ended over the network, so it runs off the main thread.
        thread(name = "exit") {
            // A failure is only logged; the exit goes on either way.
            runCatching { AppExitApi.abandonActiveMatch(configuration) }.onFailure { Log.w(TAG, "Could not end the active match: $it") }
            // Stopping the service and finishing the task need the main thread.
            runOnUiThread {
                stopService(Intent(this, StreamingService::class.java))
                finishAndRemoveTask()
            }
        }
    }

    private fun showSignIn() {
        // Reached from log off as well, so the platform's web view, poll and token are released
        // first.
        leavePlatform()
        val column = screen()
        column.title(R.string.choose_platform_title)
        column.text(getString(R.string.choose_platform_desc))
        // The buttons follow AppPlatform.entries in order, so a button's index in choices is its
        // platform's index in entries.
        val platforms = RadioGroup(this)
        val choices = AppPlatform.entries.map { platform ->
            RadioButton(this).apply {
                // A generated id is needed for RadioGroup.check and to make the buttons exclusive.
                id = View.generateViewId()
                text = platform.label
                setTextColor(getColor(R.color.text_primary))
                platforms.addView(this)
            }
        }
        // The first platform starts checked, and a checked radio button cannot be unchecked by the
        // user, so indexOfFirst in the sign-in button never returns -1.
        platforms.check(choices.first().id)
        column.addView(platforms)
        column.title(R.string.setup_heading_sign_in)
        column.text(getString(R.string.sign_in_desc))
        val fields = column.provisioningFields()
        val message = column.text("")
        column.button(R.string.sign_in_open) { button ->
            val platform = AppPlatform.entries[choices.indexOfFirst { it.isChecked }]
            // The identity adopt stores the provisioned configuration exactly as the server
            // returned it.
            provision(platform, fields, R.string.could_not_validate, message, button) { it }
        }
        // The sign-in column is the view whose isShown canOfferAppUpdate checks.
        updateScreen = column
    }

    /**
     * Provisions a table off the main thread, stores the configuration that [adopt] makes of it and opens the platform
     * screen; an empty field sends nothing, a failure shows the server's refusal, or [failure].
     */
    private fun provision(
        platform: AppPlatform,
        fields: List<EditText>,
        failure: Int,
        message: TextView,
        button: View,
        adopt: (AppConfiguration) -> AppConfiguration,
    ) {
        // Values are trimmed here, so the request carries no surrounding spaces.
        val values = fields.map { it.text.toString().trim() }
        // The check runs before the button is disabled, so a refused form leaves the button
        // usable.
        if (!values.all(NotBlankFunction)) return message.setText(R.string.err_enter_all)
        button.isEnabled = false
        message.setText(R.string.validating_table)
        // The order is provisioningFields' order: club username, club PIN, table number, table
        // PIN.
        val request = ProvisioningRequest(values[0], values[1], values[2], values[3])
        thread(name = "provisioning") {
            val result = runCatching {
                // Saving runs inside runCatching on this thread, so a failing save ends up in the
                // failure branch like a failing request.
                adopt(ProvisioningApi(platform).provision(request)).also { AppConfigurationStore(this).save(it) }
            }
            runOnUiThread {
                // The activity may have been destroyed while the request ran; the result is then
                // dropped.
                if (isDestroyed) return@runOnUiThread
                // On success showPlatform replaces the whole screen, so the button is only
                // re-enabled on failure.
                result.onSuccess(::showPlatform).onFailure { error ->
                    button.isEnabled = true
                    // The server's refusal arrives as an IllegalStateException with its text.
                    message.text = (error as? IllegalStateException)?.message ?: getString(failure)
                }
            }
        }
    }

    private fun showPlatform(configuration: AppConfiguration) {
        // Detaches any earlier token before attach hands out a new one, and stops the previous
        // poll and retry.
        leavePlatform()
        // Back on the platform screen falls through to the default behaviour.
        settingsBack = null
        scoreToken = LocalScoreBus.attach(configuration.platform, configuration.tableId)
        val viewport = ScoreboardViewportLayout(this, configuration.platform)
        // Added after the viewport in the FrameLayout, so when visible it covers the page.
        val errorPanel = column().apply {
            setBackgroundColor(getColor(R.color.app_background))
            visibility = View.GONE
            title(R.string.web_error_title)
        }
        val errorText = errorPanel.text("")
        errorPanel.text(getString(R.string.web_error_retrying))
        // One runnable serves the first load, the retry button and the timed retry.
        val load = object : Runnable {
            override fun run() {
                // Drops a pending timed retry, so a manual retry and the timer do not both reload.
                mainHandler.removeCallbacks(this)
                errorPanel.visibility = View.GONE
                // Every load builds a fresh web view and a fresh ScoreboardClient, so the client's
                // failed flag starts false again.
                scoreboard?.let { viewport.removeView(it); it.destroy() }
                // On a main-frame failure the panel shows the reason and a reload is scheduled
                // WEB_RETRY_MS (5 s) later; the earlier removeCallbacks keeps at most one pending.
                scoreboard = scoreboardView(configuration) { error ->
                    errorText.text = error
                    errorPanel.visibility = View.VISIBLE
                    mainHandler.removeCallbacks(this)
                    mainHandler.postDelayed(this, WEB_RETRY_MS)
                }.also { viewport.addView(it) }
                // Runs after the new view is in the viewport; a failure reported before this point
                // still has the panel ready.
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
            // Height 0 with weight 1 gives the page all the height the status line and buttons
            // leave.
            addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            // The buttons below the page.
            addView(LinearLayout(context).apply {
                setPadding(dp(16), 0, dp(16), dp(8))
                button(R.string.settings) { askTablePin(configuration) }
                button(R.string.exit) { confirmExit(configuration) }
            })
            // The platform screen's root is the view canOfferAppUpdate checks.
            updateScreen = this
        })
        // The page starts loading before the service is started.
        load.run()
        // Started on every entry to the platform screen, including after sign-in, a table change
        // and save.
        StreamingService.start(this)
        // The streamer's state, as the service last published it, read every second.
        mainHandler.post(object : Runnable {
            override fun run() {
                // Read from the bridge's last published state, not from the service directly, so a
                // stopped service shows its last state.
                val state = StreamingStateBridge.lastState(this@MainActivity)
                // READY has its own text; every other state is shown by its label in the format
                // string.
                status.text = if (state == StreamerState.READY) getString(R.string.platform_ready_status)
                    else getString(R.string.streaming_status_format, state.label)
                // READY and STOPPED show as waiting, STARTING as starting, both streaming states
                // as streaming, and any state not listed gets the error colour.
                status.setTextColor(getColor(when (state) {
                    StreamerState.READY, StreamerState.STOPPED -> R.color.status_waiting
                    StreamerState.STARTING -> R.color.status_starting
                    StreamerState.STREAMING, StreamerState.STREAMING_NO_AUDIO -> R.color.status_streaming
                    else -> R.color.status_error
                }))
                // Posted on mainHandler, so leavePlatform's removeCallbacksAndMessages ends the
                // poll.
                mainHandler.postDelayed(this, 1_000L)
            }
        })
    }

    private fun scoreboardView(configuration: AppConfiguration, onError: (String) -> Unit) = WebView(this).apply {
        // The platform's page needs JavaScript and DOM storage; the authentication code is written
        // into localStorage.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // The bridge captures scoreToken at creation; showPlatform attaches before the first load,
        // so each web view of one platform screen carries that screen's token.
        addJavascriptInterface(ScoreBridge(scoreToken), BRIDGE)
        // Each view gets its own client and so its own failed flag.
        webViewClient = ScoreboardClient(configuration, onError)
    }

    private fun leavePlatform() {
        // Removes the status poll and any pending web retry together.
        mainHandler.removeCallbacksAndMessages(null)
        scoreboard?.destroy()
        scoreboard = null
        // Detaches only when attach was called, so calling leavePlatform twice in a row is
        // harmless.
        if (scoreToken != 0L) LocalScoreBus.detach()
        scoreToken = 0L
    }

    private inner class ScoreboardClient(
        private val configuration: AppConfiguration,
        private val onError: (String) -> Unit,
    ) : WebViewClient() {
        /**
         * Pages on this host stay in the web view; host is null if the app URL has none.
         */
        private val host = Uri.parse(configuration.platform.appUrl).host
        /**
         * Set by fail and never cleared; a retry replaces the whole client instead.
         */
        private var failed = false

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Same-host navigation returns false and loads in the view; any other host opens in
            // another app.
            if (request.url.host == host) return false
            try {
                startActivity(Intent(Intent.ACTION_VIEW, request.url))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this@MainActivity, R.string.toast_no_app_for_link, Toast.LENGTH_LONG).show()
            }
            // True keeps the web view from loading the foreign URL, whether or not an app took it.
            return true
        }

        // Hands the table's authentication code to the platform's page once per save.
        override fun onPageFinished(view: WebView, url: String) {
            val store = AppConfigurationStore(this@MainActivity)
            // Skipped after a failure, on pages of another host, and once the store has turned
            // injection off.
            if (failed || Uri.parse(url).host != host || !store.shouldInjectAuthenticationCode()) return
            // JSONObject.quote returns a double-quoted, escaped string, so the code reaches
            // JavaScript as one string literal whatever characters it holds.
            val code = JSONObject.quote(configuration.tableAuthenticationCode)
            view.evaluateJavascript("localStorage.setItem('tableAuthenticationCode', $code);", null)
            // Turned off right after the script is queued; evaluateJavascript does not wait for it
            // to run.
            store.disableAuthenticationCodeInjection()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only a failed main page triggers the error panel; failed images or scripts inside it
            // are ignored.
            if (request.isForMainFrame) fail(getString(R.string.web_error_message))
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            // The HTTP status code goes into the message, for example 404 or 503.
            if (request.isForMainFrame) fail(getString(R.string.web_error_http, response.statusCode))
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // cancel() refuses the page instead of proceeding past the certificate error.
            handler.cancel()
            fail(getString(R.string.web_error_ssl))
        }

        // A web view whose renderer is gone cannot be used again: it leaves the screen, and the retry makes a new one.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
            // Cleared only if this view is still the current one, so a late report from a replaced
            // view leaves the new one in place.
            if (scoreboard === view) scoreboard = null
            fail(getString(if (detail.didCrash()) R.string.web_error_crashed else R.string.web_error_released))
            // Returning true tells the system the app handled the loss, so the app's process is
            // not ended with the renderer.
            return true
        }

        private fun fail(error: String) {
            // Marks this client so a later onPageFinished does not inject the code into an error
            // page.
            failed = true
            onError(error)
        }
    }

    // The page pushes its score payloads here (JavaScript: AndroidStreamer.pushScore(json)); called on a WebView thread.
    private class ScoreBridge(private val token: Long) {
        /**
         * Without this annotation the method is not visible to the page's JavaScript; the Boolean
         * returns to the page as true or false.
         */
        @JavascriptInterface
        fun pushScore(payload: String): Boolean = LocalScoreBus.accept(token, payload)
    }

    /** Asks the table PIN; the platform checks it before the settings open. */
    private fun askTablePin(configuration: AppConfiguration) {
        val content = column()
        content.text(getString(R.string.enter_table_pin_message))
        // A numeric password field, so the PIN is entered with the number pad and masked.
        val pin = content.field(R.string.field_table_pin, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        val message = content.text("")
        // Created with a null positive listener and not shown yet, so its button can be replaced
        // in the show listener.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.protected_settings_title)
            .setView(content)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok, null)
            .create()
        // The positive button is replaced once shown, so the dialog stays open while the PIN is checked.
        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is shown, which is why this runs
            // in the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { button ->
                val entered = pin.text.toString().trim()
                // An empty PIN sends nothing and shows an error under the field.
                if (entered.isEmpty()) return@setOnClickListener message.setText(R.string.enter_table_pin_error)
                // Disabled while the check runs, so repeated taps send one request.
                button.isEnabled = false
                message.setText(R.string.checking_table_pin)
                // The PIN is checked by the platform over the network, so off the main thread.
                thread(name = "table-pin") {
                    val result = runCatching { TablePinValidationApi.validate(configuration, entered) }
                    runOnUiThread {
                        // A dialog cancelled while the check ran drops the result, and a destroyed
                        // activity does too.
                        if (isDestroyed || !dialog.isShowing) return@runOnUiThread
                        button.isEnabled = true
                        result.onSuccess {
                            // Dismissed before showSetup replaces the screen.
                            dialog.dismiss()
                            // The service may have applied newer platform settings since this screen opened.
                            showSetup(AppConfigurationStore(this).load() ?: configuration, returnToPlatformOnSave = true)
                        }.onFailure { error ->
                            message.text = if (error is TablePinRejectedException) {
                                // A refusal shows the server's message, or the generic
                                // incorrect-PIN text when it has none.
                                error.message ?: getString(R.string.incorrect_table_pin)
                            } else {
                                // Any other failure, such as no connection, gets the
                                // unverified-connection message.
                                getString(R.string.pin_unverified_connection)
                            }
                        }
                    }
                }
            }
        }
        // Styled after show, since the buttons exist only then.
        dialog.show()
        dialogStyle(dialog)
    }

    /**
     * The settings: a tab row over the tabs' columns, and save and back below. Save validates everything, stores
     * the configuration, then returns to the platform screen or applies the changes in place.
     */
    private fun showSetup(existing: AppConfiguration, returnToPlatformOnSave: Boolean) {
        // Stops the platform screen's web view, poll and token while the settings show.
        leavePlatform()
        val tabRow = LinearLayout(this)
        val tabs = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // One group per SETUP_TABS entry; with its five entries the destructuring below names them
        // in the same order.
        val pages = SETUP_TABS.map { tabs.group() }
        val (account, camera, audio, test, help) = pages
        val tabButtons = mutableListOf<Button>()
        // Shows only the page at index and highlights its button; pages and tabButtons share
        // indices.
        fun selectTab(index: Int) = pages.forEachIndexed { i, page ->
            page.visibility = if (i == index) View.VISIBLE else View.GONE
            tabButtons[i].backgroundTintList = ColorStateList.valueOf(getColor(if (i == index) R.color.streamon_green else R.color.surface))
        }
        // Buttons are added in SETUP_TABS order, so tabButtons[i] belongs to pages[i].
        SETUP_TABS.forEachIndexed { index, name -> tabButtons += tabRow.button(name) { selectTab(index) } }
        accountTab(account, existing)
        helpTab(help, existing)

        // Camera tab: source, zoom and mirror (two cameras in darts dual), IP camera, extra cameras, quality,
        // recording, camera image, score.
        val availableSources = CameraSource.entries.filter { !it.isDartsDualCamera() || existing.platform == AppPlatform.DARTS_GAME_ON }
        // Dual-camera sources are offered only on the darts platform.
        camera.text(getString(R.string.camera_source))
        // If the saved source is not in the list (a dual source on another platform), indexOf
        // gives -1 and spinner() selects the first source.
        val sourceSpinner = camera.spinner(availableSources.map { getString(it.labelRes) }, availableSources.indexOf(existing.cameraSource))
        val cameraHelp = camera.text("")
        val zoomLabels = CAMERA_ZOOM_LEVELS.map(::cameraZoomLabel)
        val primaryZoomLabel = camera.text("")
        // A saved zoom not in CAMERA_ZOOM_LEVELS gives -1, which spinner() turns into the first
        // level.
        val primaryZoom = camera.spinner(zoomLabels, CAMERA_ZOOM_LEVELS.indexOf(existing.primaryCameraZoom))
        val primaryCameraMirror = camera.check(R.string.mirror_camera, existing.primaryCameraMirrored)
        // The second camera's zoom and mirror sit in their own group so refreshCameraHelp can show
        // or hide them at once.
        val secondaryCameraControls = camera.group()
        val secondaryZoomLabel = secondaryCameraControls.text("")
        val secondaryZoom = secondaryCameraControls.spinner(zoomLabels, CAMERA_ZOOM_LEVELS.indexOf(existing.secondaryCameraZoom))
        val secondaryCameraMirror = secondaryCameraControls.check(R.string.mirror_usb_camera, existing.secondaryCameraMirrored)
        val dualCameraSwap = camera.check(R.string.swap_sides_front, existing.dualCameraSwap)
        // The panel is added to the camera tab and read back by read(), which validates it only
        // for the IP camera source.
        val ipPanel = IpCameraSettingsPanel(this, existing.ipCamera).also(camera::addView)
        val multiCameraPanel = MultiCameraSettingsPanel(this, existing.mainCameraName, existing.multiCameraMode, existing.extraCameras)
            .also(camera::addView)
        val hevc = camera.check(R.string.hevc_toggle, existing.hevcEnabled)
        camera.text(getString(R.string.hevc_desc))
        val sixtyFps = camera.check(R.string.sixty_fps_toggle, existing.sixtyFpsEnabled)
        camera.text(getString(R.string.sixty_fps_desc))
        // What each connected USB camera delivered at 60 fps, as far as it is known.
        val smoothFps = SmoothFpsMemory(this)
        // Only USB cameras with a remembered height are listed; 0 shows as no 60 fps, and a camera
        // without a product name is listed by its device name.
        camera.text(connectedUvcDevices(this).mapNotNull { device ->
            smoothFps.maxSmoothHeight(uvcCameraKey(this, device))?.let { height ->
                val capability = if (height == 0) getString(R.string.sixty_fps_none) else getString(R.string.sixty_fps_up_to, height)
                "${device.productName ?: device.deviceName}: $capability"
            }
        }.joinToString("\n"))
        camera.title(R.string.rec_title)
        val recording = camera.check(R.string.rec_enable, existing.localRecordingEnabled)
        camera.text(getString(R.string.rec_note))
        // The camera image dialog edits these; save stores them.
        val cameraImageProfiles = existing.cameraImageProfiles.toMutableMap()
        // A mutable holder shared with the camera image dialog, so adjustments made there reach
        // read() and the save.
        val picture = Ref.ObjectRef<PictureAdjustment>().apply { element = existing.pictureAdjustment }
        // The dialog uses the source, sides, zoom and mirror currently chosen on this screen,
        // saved or not.
        camera.button(R.string.camera_image_test) {
            showCameraImageSettings(
                availableSources[sourceSpinner.selectedItemPosition], dualCameraSwap.isChecked,
                CAMERA_ZOOM_LEVELS[primaryZoom.selectedItemPosition] to CAMERA_ZOOM_LEVELS[secondaryZoom.selectedItemPosition],
                primaryCameraMirror.isChecked to secondaryCameraMirror.isChecked, cameraImageProfiles, picture,
            )
        }
        // The preview button below uses the saved configuration with only this checkbox applied.
        val localScore = camera.check(R.string.local_score, existing.localScoreEnabled)
        camera.text(getString(R.string.local_score_desc))
        camera.text(getString(R.string.server_score_refresh))
        // read() accepts 1 to 30 seconds here.
        val refreshSeconds = camera.field(R.string.refresh_interval_hint, InputType.TYPE_CLASS_NUMBER)
        refreshSeconds.setText(existing.checkRefreshSeconds.toString())
        camera.text(getString(R.string.fallback_refresh_desc))
        camera.button(R.string.preview_score_layer) {
            ScoreOverlayPreview.show(this, existing.copy(localScoreEnabled = localScore.isChecked), dialogStyle)
        }
        camera.text(getString(R.string.score_preview_desc))

        // Audio tab: microphone, input, volume, the sync delay kept per camera source and input, microphone test.
        val microphone = audio.check(R.string.enable_microphone, existing.audioEnabled)
        audio.text(getString(R.string.global_audio_desc))
        audio.text(getString(R.string.microphone_input))
        val audioInputOptions = AudioInputDevices.options(this, existing.audioInput)
        // When no option matches the saved input, indexOfFirst gives -1 and the first option is
        // selected.
        val audioInputSpinner = audio.spinner(audioInputOptions.map { it.label }, audioInputOptions.indexOfFirst { it.preference == existing.audioInput })
        audio.text(getString(R.string.auto_mic_desc))
        audio.text(getString(R.string.microphone_volume))
        val microphoneVolumeLabel = audio.text("")
        // The bar's range is the allowed microphone volume, starting at the saved value.
        val microphoneVolume = SeekBar(this).apply {
            min = MIN_MICROPHONE_VOLUME_PERCENT
            max = MAX_MICROPHONE_VOLUME_PERCENT
            progress = existing.microphoneVolumePercent
        }.also(audio::addView)
        // Hidden until the sync button below shows it.
        val syncRow = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        // The button toggles the row and its own text between show and hide.
        audio.button(R.string.adjust_audio_sync) { button ->
            syncRow.visibility = if (syncRow.visibility == View.GONE) View.VISIBLE else View.GONE
            (button as Button).setText(if (syncRow.visibility == View.GONE) R.string.adjust_audio_sync else R.string.hide_audio_sync)
        }
        audio.addView(syncRow)
        syncRow.text(getString(R.string.audio_sync_help))
        // Signed, so negative delays can be typed.
        val audioSyncDelay = syncRow.field(R.string.audio_sync_offset_hint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
        // A working copy: refreshAudioSyncDelay stores the value of each combination left, and
        // read() adds the active one.
        val audioSyncDelayProfiles = existing.audioSyncDelayProfiles.toMutableMap()
        // Null until the first refreshAudioSyncDelay call below sets the active key.
        val activeAudioSyncKey = Ref.ObjectRef<String>()
        // The test uses the input and volume chosen on screen, saved or not.
        audio.button(R.string.test_selected_microphone) {
            testMicrophone(audioInputOptions[audioInputSpinner.selectedItemPosition].preference, microphoneVolume.progress)
        }

        // Test tab: the A/V test with the settings on this screen, and the upload speed test.
        test.text(getString(R.string.test_intro))
        test.text(getString(R.string.test_uses_desc))
        test.text(getString(R.string.test_resolution))
        // 720 is the second entry of TEST_HEIGHTS, so the spinner starts at 720p.
        val testHeight = test.spinner(TEST_HEIGHTS.map { "${it}p" }, TEST_HEIGHTS.indexOf(720))
        val testMicrophone = test.check(R.string.av_test_include_microphone, existing.audioEnabled)
        // The settings' message line, shared by read() and the test buttons; it is placed above
        // the save and back buttons.
        val message = TextView(this).apply { setTextColor(getColor(R.color.danger)) }

        // Every value from the screen, validated: the panels' and the ranges' messages go to the message line.
        fun read(): AppConfiguration? = try {
            // Cleared first, so a successful read leaves no old error showing.
            message.text = ""
            val source = availableSources[sourceSpinner.selectedItemPosition]
            // For example "45" fails the range and "abc" becomes null, both stopping the read with
            // the refresh message.
            val refresh = refreshSeconds.text.toString().trim().toIntOrNull()
            require(refresh != null && refresh in 1..30) { getString(R.string.err_refresh_range) }
            val delay = audioSyncDelay.text.toString().trim().toIntOrNull()
            require(delay != null && delay in MIN_AUDIO_SYNC_OFFSET_MS..MAX_AUDIO_SYNC_OFFSET_MS) { getString(R.string.err_sync_range) }
            // Fields not on this screen, such as the platform and the table, come from existing
            // unchanged.
            existing.copy(
                cameraSource = source,
                dualCameraSwap = dualCameraSwap.isChecked,
                primaryCameraZoom = CAMERA_ZOOM_LEVELS[primaryZoom.selectedItemPosition],
                secondaryCameraZoom = CAMERA_ZOOM_LEVELS[secondaryZoom.selectedItemPosition],
                audioEnabled = microphone.isChecked,
                microphoneVolumePercent = microphoneVolume.progress,
                checkRefreshSeconds = refresh,
                cameraImageProfiles = cameraImageProfiles.toMap(),
                audioInput = audioInputOptions[audioInputSpinner.selectedItemPosition].preference,
                audioSyncDelayProfiles = audioSyncDelayProfiles + (activeAudioSyncKey.element to delay),
                primaryCameraMirrored = primaryCameraMirror.isChecked,
                secondaryCameraMirrored = secondaryCameraMirror.isChecked,
                localScoreEnabled = localScore.isChecked,
                // The IP camera and the extra cameras are validated only where they are used.
                ipCamera = ipPanel.read(validate = source == CameraSource.IP_CAMERA),
                hevcEnabled = hevc.isChecked,
                sixtyFpsEnabled = sixtyFps.isChecked,
                mainCameraName = multiCameraPanel.mainName,
                extraCameras = multiCameraPanel.read(validate = !source.isDartsDualCamera()),
                multiCameraMode = multiCameraPanel.mode,
                localRecordingEnabled = recording.isChecked,
                pictureAdjustment = picture.element,
            )
        } catch (error: IllegalArgumentException) {
            // Any IllegalArgumentException, from require or from the panels' read, puts its
            // message on the line and yields null.
            message.text = error.message
            null
        }

        test.button(R.string.start_av_test) {
            // The test needs a stored configuration; without one it only asks to save first.
            if (AppConfigurationStore(this).load() == null) return@button message.setText(R.string.save_setup_first)
            // A failed read has already put its message on the line.
            val configuration = read() ?: return@button
            // The A/V test needs the camera that a live stream holds; the stream goes on after it.
            stopService(Intent(this, StreamingService::class.java))
            // The height comes from TEST_HEIGHTS at the spinner's position.
            StreamingTestDialog(this, configuration, TEST_HEIGHTS[testHeight.selectedItemPosition], testMicrophone.isChecked) {
                StreamingService.start(this)
            }.show()
        }
        test.text(getString(R.string.speed_note))
        val speedResult = TextView(this).apply { textSize = 16f; setTextColor(getColor(R.color.text_primary)) }
        // The speed test uses the saved configuration, not the edits on this screen.
        test.button(R.string.speed_button) { button -> testUploadSpeed(button, speedResult) }
        test.addView(speedResult)

        // The refs are set and the panels laid out before any listener can fire.
        val sourceChanged = Ref.ObjectRef<() -> Unit>().apply { element = {} }
        // activeAudioSyncKey is still null here, so nothing is stored; the field is filled from
        // the profile of the initial source and input, or 0 when it has none.
        refreshAudioSyncDelay(ipPanel, activeAudioSyncKey, audioSyncDelay, audioSyncDelayProfiles, availableSources, sourceSpinner, audioInputOptions, audioInputSpinner)
        // Invoked once with the same arguments applySetupPanels takes, before the listeners are
        // set.
        SetupPanelsLambda(
            sourceChanged, ipPanel, multiCameraPanel, secondaryCameraControls, dualCameraSwap, this, primaryZoomLabel,
            primaryCameraMirror, secondaryZoomLabel, secondaryZoom, secondaryCameraMirror, cameraHelp, availableSources, sourceSpinner,
        ).invoke()
        // Fills the volume label from the bar before the first change.
        refreshMicrophoneVolumeLabel(microphoneVolumeLabel, this, microphoneVolume)
        // Set after the initial layout, with the same panel arguments plus the audio sync state,
        // since a source change changes the sync key too.
        sourceSpinner.onItemSelectedListener = SourceSelectionListener(
            sourceChanged, ipPanel, multiCameraPanel, secondaryCameraControls, dualCameraSwap, this, primaryZoomLabel,
            primaryCameraMirror, secondaryZoomLabel, secondaryZoom, secondaryCameraMirror, cameraHelp, availableSources, sourceSpinner,
            activeAudioSyncKey, audioSyncDelay, audioSyncDelayProfiles, audioInputOptions, audioInputSpinner,
        )
        // A different input changes the sync key, so the field is refreshed through the same
        // arguments refreshAudioSyncDelay takes.
        audioInputSpinner.onItemSelectedListener = AudioSyncDelayListener(
            ipPanel, activeAudioSyncKey, audioSyncDelay, audioSyncDelayProfiles, availableSources, sourceSpinner, audioInputOptions, audioInputSpinner,
        )
        // Turning the IP camera's own sound on or off switches between its shared key and the
        // per-input key.
        ipPanel.onAudioChanged = {
            refreshAudioSyncDelay(ipPanel, activeAudioSyncKey, audioSyncDelay, audioSyncDelayProfiles, availableSources, sourceSpinner, audioInputOptions, audioInputSpinner)
        }
        microphoneVolume.setOnSeekBarChangeListener(MicrophoneVolumeListener(microphoneVolumeLabel, this, microphoneVolume))

        // Shared by the back button below and settingsBack.
        val leave = LeaveSettingsAction(existing, returnToPlatformOnSave, this)
        // With this set, the system back button leaves the settings instead of the activity.
        settingsBack = leave
        val buttons = LinearLayout(this)
        // Opened from the platform screen the button saves and returns; otherwise it saves and
        // stays.
        buttons.button(if (returnToPlatformOnSave) R.string.save_return else R.string.use_changes) {
            val configuration = read() ?: return@button
            // Stored before the service is started, so the restarted service can read the new
            // settings.
            AppConfigurationStore(this).save(configuration)
            StreamingService.start(this)
            // Staying rebuilds the settings from the saved configuration, so existing on the new
            // screen holds the new values and the camera tab shows again.
            if (returnToPlatformOnSave) showPlatform(configuration) else showSetup(configuration, returnToPlatformOnSave = false)
        }
        buttons.button(R.string.back_button) { leave() }
        setContentView(column().apply {
            title(R.string.setup_heading_settings)
            addView(tabRow)
            // The ScrollView takes the height left between the tab row and the message and
            // buttons.
            addView(ScrollView(this@MainActivity).apply { addView(tabs) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(message)
            addView(buttons)
            // The help tab checks for updates here.
            updateScreen = this
        })
        // The camera tab, SETUP_TABS index 1, is the first one shown.
        selectTab(SETUP_TABS.indexOf(R.string.tab_camera))
    }

    /** The account tab: the connected platform and table, change table, log off. */
    private fun accountTab(column: LinearLayout, existing: AppConfiguration) {
        column.title(R.string.tab_account)
        column.text(getString(R.string.account_connected_desc))
        column.text(existing.platform.label)
        column.text(getString(R.string.account_table_label, existing.tableNumber))
        column.text(getString(R.string.change_table_hint))
        // The club's username and PIN are not stored, and provisioning needs them with the table's.
        val fields = column.provisioningFields()
        val message = column.text("")
        // The other settings come from existing, the configuration these settings opened with, not
        // from unsaved edits on the other tabs.
        column.button(R.string.change_table_login) { button ->
            // The new table's id, number, PIN and code on the device's settings; showPlatform hands them to the service.
            provision(existing.platform, fields, R.string.err_changing_table, message, button) { table ->
                existing.copy(
                    tableId = table.tableId,
                    tableNumber = table.tableNumber,
                    tablePin = table.tablePin,
                    tableAuthenticationCode = table.tableAuthenticationCode,
                )
            }
        }
        // Log off asks first; nothing is cleared until it is confirmed.
        column.button(R.string.log_off) { confirmLogOff() }
    }

    /** Asks, then stops streaming, forgets the table and its settings and goes back to sign-in. */
    private fun confirmLogOff() {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.log_off_title)
            .setMessage(R.string.log_off_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.log_off) { _, _ ->
                stopService(Intent(this, StreamingService::class.java))
                // Clears the stored configuration, so resumeAfterAppUpdate and the next start find
                // none and the service is not restarted.
                AppConfigurationStore(this).clear()
                Toast.makeText(this, R.string.logged_off_toast, Toast.LENGTH_SHORT).show()
                // showSignIn does not reset settingsBack itself, so it is cleared here and back no
                // longer returns to the settings.
                settingsBack = null
                showSignIn()
            }
            .show()
        dialogStyle(dialog)
    }

    /** The help tab: USB cameras, the battery saver, the diagnostics report shown, copied and sent. */
    private fun helpTab(column: LinearLayout, existing: AppConfiguration) {
        column.title(R.string.help_header)
        column.text(getString(R.string.usb_help))
        // Checked once while the tab is built; turning the saver on or off later does not change
        // the tab.
        if (getSystemService(PowerManager::class.java)?.isPowerSaveMode == true) {
            column.text(getString(R.string.battery_saver_warning)).setTextColor(getColor(R.color.danger))
        }
        column.button(R.string.check_for_updates) { checkForUpdates() }
        column.button(R.string.view_copy_diagnostics) { showDiagnostics() }
        // Sending asks for confirmation first, because the report goes out with the table's
        // credentials.
        column.button(R.string.send_diagnostics) {
            val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.send_diag_title)
                .setMessage(R.string.send_diag_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send) { _, _ -> sendDiagnostics(existing) }
                .show()
            dialogStyle(dialog)
        }
    }

    /** The diagnostics report in a scrollable dialog, with a button that copies it to the clipboard. */
    private fun showDiagnostics() {
        // The report is built once, so the copy button copies exactly the text shown.
        val report = StreamingDiagnostics.report(this)
        val text = TextView(this).apply {
            text = report
            setTextColor(getColor(R.color.text_primary))
            setPadding(dp(24), dp(8), dp(24), dp(8))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.streaming_diagnostics_title)
            .setView(ScrollView(this).apply { addView(text) })
            .setNegativeButton(R.string.close, null)
            .setPositiveButton(R.string.copy_report) { _, _ ->
                val clip = ClipData.newPlainText(getString(R.string.streaming_diagnostics_title), report)
                getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
                Toast.makeText(this, R.string.streaming_report_copied, Toast.LENGTH_SHORT).show()
            }
            .show()
        dialogStyle(dialog)
    }

    /** Sends the report with the table's credentials off the main thread; shows the report id or why it failed. */
    private fun sendDiagnostics(configuration: AppConfiguration) {
        val report = StreamingDiagnostics.report(this)
        // Not cancelable, so it stays until the upload's result dismisses it.
        val sending = AlertDialog.Builder(this).setMessage(R.string.sending_diagnostics).setCancelable(false).show()
        dialogStyle(sending)
        thread(name = "diagnostics-upload") {
            val result = runCatching { DiagnosticsUploadApi.send(configuration, report) }
            runOnUiThread {
                // A destroyed activity drops the result and leaves the sending dialog as it is.
                if (isDestroyed) return@runOnUiThread
                sending.dismiss()
                val dialog = AlertDialog.Builder(this).setPositiveButton(R.string.ok, null)
                // The server's report id goes into the success message.
                result.onSuccess { id ->
                    dialog.setTitle(R.string.diag_sent_title).setMessage(getString(R.string.diag_sent_message, id))
                }.onFailure { error ->
                    // The upload's own IOException carries the server's text; a network failure gets the fallback.
                    val text = error.takeIf { it.javaClass == IOException::class.java }?.message
                    // Without a usable message the fallback text is shown.
                    dialog.setTitle(R.string.diag_failed_title).setMessage(text ?: getString(R.string.diag_failed_fallback))
                }
                dialogStyle(dialog.show())
            }
        }
    }

    /** The upload speed test with the saved table's credentials, off the main thread. */
    private fun testUploadSpeed(button: View, result: TextView) {
        // Needs a saved table; without one it asks to sign in and changes nothing else.
        val saved = AppConfigurationStore(this).load() ?: return result.setText(R.string.speed_sign_in)
        // Disabled until the measurement returns, so only one test runs at a time.
        button.isEnabled = false
        result.setText(R.string.speed_running)
        thread(name = "upload-speed") {
            val measured = runCatching { UploadSpeedTest.measure(saved) }
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                button.isEnabled = true
                // For example 12.345 Mbps shows as "12.3"; when bestFor gives no tier the slow
                // message is shown, and any exception shows the failure text.
                result.text = measured.fold({ mbps ->
                    val speed = "%.1f".format(mbps)
                    UploadSpeedTest.bestFor(mbps)?.let { tier -> getString(R.string.speed_result_enough, speed, tier) }
                        ?: getString(R.string.speed_result_slow, speed)
                }, { getString(R.string.speed_failed) })
            }
        }
    }

    /** The camera image dialog: a live preview and the panel for the cameras' exact levels and the picture. */
    private fun showCameraImageSettings(
        source: CameraSource,
        secondCameraOnLeft: Boolean,
        zoom: Pair<Float, Float>,
        mirrored: Pair<Boolean, Boolean>,
        profiles: MutableMap<String, CameraImageSettings>,
        picture: Ref.ObjectRef<PictureAdjustment>,
    ) {
        // Dual sources name two cameras, single sources one; any other source gets a generic name.
        val names = when (source) {
            CameraSource.DARTS_DUAL -> listOf(R.string.camera_name_front, R.string.camera_name_usb)
            CameraSource.DARTS_DUAL_USB -> listOf(R.string.camera_name_first_usb, R.string.camera_name_second_usb)
            CameraSource.BUILT_IN_FRONT -> listOf(R.string.camera_name_front)
            CameraSource.USB -> listOf(R.string.camera_name_usb)
            else -> listOf(R.string.camera_name_selected)
        }.map(::getString)
        // In darts dual the first camera is on the left unless the sides are swapped.
        val sides = listOf(R.string.side_left, R.string.side_right).map(::getString).let { if (secondCameraOnLeft) it.reversed() else it }
        // In darts dual each name is joined with its side, for example front on the left and USB
        // on the right, reversed when swapped; single sources keep the plain name.
        val labels = if (source.isDartsDualCamera()) names.zip(sides) { name, side -> getString(R.string.camera_with_side, name, side) } else names
        // Holds the live preview's picture setter and stop function once applyCameraImageSettings
        // starts a session; null before that.
        val preview = Ref.ObjectRef<Pair<(PictureAdjustment) -> Unit, () -> Unit>?>()
        // The panel writes each camera's settings into profiles, the map shared with showSetup; a
        // picture change updates the holder and, when a preview runs, the live image.
        val panel = CameraImageControlPanel(this, labels, { key, settings -> profiles[key] = settings }, {}, picture.element) { adjusted ->
            picture.element = adjusted
            preview.element?.first?.invoke(adjusted)
        }
        val status = TextView(this).apply { setTextColor(getColor(R.color.text_secondary)) }
        // The preview renders into this view.
        val texture = TextureView(this)
        val content = LinearLayout(this).apply {
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                // The preview takes 320 by 180 dp, above the status line.
                addView(texture, LinearLayout.LayoutParams(dp(320), dp(180)))
                addView(status)
            })
            // The control panel takes the width beside the preview, at a fixed height of 360 dp.
            addView(panel, LinearLayout.LayoutParams(0, dp(360), 1f))
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.camera_image_settings_title)
            .setView(content)
            .setPositiveButton(R.string.done, null)
            .create()
        // The preview starts only once the dialog is shown; status updates are posted to the UI
        // thread.
        dialog.setOnShowListener(CameraImageSettingsListener(
            this, picture, status, { text, _ -> runOnUiThread { status.text = text } }, source, secondCameraOnLeft,
            zoom.first, zoom.second, mirrored.first, mirrored.second, texture, profiles, preview, panel,
        ))
        // On dismiss the preview is stopped if one was started, and the panel is closed.
        dialog.setOnDismissListener {
            preview.element?.second?.invoke()
            panel.close()
        }
        dialog.show()
        dialogStyle(dialog)
    }

    /** The microphone test: the requested and the routed input, the level and the status, after the permission. */
    private fun testMicrophone(preference: AudioInputPreference, volumePercent: Int) {
        // Without the permission the test is stored and asked for, and it runs from
        // onRequestPermissionsResult if granted.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The retry keeps this call's input and volume.
            pendingMicrophoneTest = { testMicrophone(preference, volumePercent) }
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_TEST_REQUEST)
            return
        }
        val content = column()
        val requested = content.text("")
        val routed = content.text(getString(R.string.audio_checking_route))
        val level = content.text(getString(R.string.audio_input_level, 0))
        // The level is a percentage, so the bar runs from 0 to 100.
        val meter = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }.also(content::addView)
        val status = content.text("")
        content.text(getString(R.string.audio_test_guidance))
        // Updates are posted to the UI thread before they touch the views.
        val session = AudioInputTestSession(this, preference, volumePercent) { update ->
            runOnUiThread {
                requested.text = getString(R.string.audio_requested, update.requestedLabel)
                // The routed input is shown only once verified; until then it reads as still
                // checking.
                routed.text = update.routedLabel?.let { if (update.routeVerified) getString(R.string.audio_in_use, it) else null }
                    ?: getString(R.string.audio_checking_route)
                level.text = getString(R.string.audio_input_level, update.levelPercent)
                meter.progress = update.levelPercent
                status.text = update.message
            }
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.test_microphone_title)
            .setView(content)
            .setPositiveButton(R.string.close, null)
            .setOnDismissListener { session.stop() }
            .show()
        dialogStyle(dialog)
        // Started after the dialog shows, so the first update has views to fill.
        session.start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the microphone test's request is handled here.
        if (requestCode != MICROPHONE_TEST_REQUEST) return
        val test = pendingMicrophoneTest
        // Cleared before running, so a test runs at most once per request.
        pendingMicrophoneTest = null
        // An empty result, as when the request is cancelled, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            test?.invoke()
        } else {
            Toast.makeText(this, R.string.toast_mic_perm_test, Toast.LENGTH_LONG).show()
        }
    }

    // Back on the settings leaves them without saving.
    override fun onBackPressed() {
        // With settingsBack null the default back behaviour runs.
        settingsBack?.invoke() ?: super.onBackPressed()
    }

    /** A vertical column in a ScrollView, shown as the whole screen. */
    private fun screen(): LinearLayout = column().also { setContentView(ScrollView(this).apply { addView(it) }) }

    /**
     * The bare column used for screens, dialogs and the error panel.
     */
    private fun column() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(24), dp(16), dp(24), dp(16))
    }

    /**
     * Adds a heading to this column and returns it.
     */
    private fun LinearLayout.title(text: Int) = TextView(context).apply {
        setText(text)
        textSize = 22f
        setTextColor(getColor(R.color.text_primary))
        setPadding(0, dp(16), 0, dp(8))
    }.also(::addView)

    /**
     * Returns the added TextView, so callers can fill it later, as the countdown and message lines
     * are.
     */
    private fun LinearLayout.text(value: CharSequence) = TextView(context).apply {
        text = value
        textSize = 16f
        setTextColor(getColor(R.color.text_secondary))
    }.also(::addView)

    /**
     * Adds a label and a field below it; the generated id lets the label be linked to the field
     * with labelFor for accessibility.
     */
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

    /** The club's username and PIN and the table's number and PIN, as provisioning takes them. */
    private fun LinearLayout.provisioningFields(): List<EditText> {
        // Both PINs are numeric and masked.
        val pin = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        return listOf(
            field(R.string.field_club_username, InputType.TYPE_CLASS_TEXT),
            field(R.string.field_club_pin, pin),
            field(R.string.field_table_number, InputType.TYPE_CLASS_TEXT),
            field(R.string.field_table_pin, pin),
        )
    }

    /**
     * The click listener gets the clicked view, which callers use to disable the button while they
     * work.
     */
    private fun LinearLayout.button(text: Int, onClick: (View) -> Unit) = Button(context).apply {
        setText(text)
        setTextColor(getColor(R.color.text_primary))
        backgroundTintList = ColorStateList.valueOf(getColor(R.color.streamon_green))
        setOnClickListener(onClick)
    }.also(::addView)

    /** A vertical group added to this column. */
    private fun LinearLayout.group() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also(::addView)

    /**
     * Adds a checkbox in the app's colours, checked as given.
     */
    private fun LinearLayout.check(text: Int, checked: Boolean) = CheckBox(context).apply {
        setText(text)
        isChecked = checked
        setTextColor(getColor(R.color.text_primary))
        buttonTintList = ColorStateList.valueOf(getColor(R.color.streamon_green))
    }.also(::addView)

    /**
     * A selection of -1, from an indexOf that found nothing, becomes the first item.
     */
    private fun LinearLayout.spinner(labels: List<String>, selected: Int) = Spinner(context).apply {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, labels).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        setSelection(selected.coerceAtLeast(0))
        setBackgroundResource(R.drawable.streamon_spinner_background)
    }.also { addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))) }

    /**
     * Scales dp to pixels and truncates, for example dp(16) at density 2.75 gives 44.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Delay before a failed page is loaded again.
        private const val WEB_RETRY_MS = 5_000L
        // The name under which the page's JavaScript sees ScoreBridge.
        private const val BRIDGE = "AndroidStreamer"
        // Request code matched in onRequestPermissionsResult.
        private const val MICROPHONE_TEST_REQUEST = 1
        // The order here sets the tab buttons' order and the destructuring of pages in showSetup.
        private val SETUP_TABS = listOf(R.string.tab_account, R.string.tab_camera, R.string.tab_audio, R.string.tab_test, R.string.tab_help)
        // Heights offered for the A/V test, in pixels.
        private val TEST_HEIGHTS = listOf(480, 720, 1_080, 2_160)
        // The IP camera's own sound has one delay whatever the input (RemoteSettingsCodec and the engine use it too).
        private const val IP_CAMERA_AUDIO_SYNC_KEY = "IP_CAMERA|CAMERA_AUDIO"

        /** The help text, the panels shown and the zoom and mirror labels for the selected source. */
        internal fun refreshCameraHelp(
            ipPanel: IpCameraSettingsPanel,
            multiCameraPanel: MultiCameraSettingsPanel,
            secondaryCameraControls: LinearLayout,
            dualCameraSwap: CheckBox,
            activity: MainActivity,
            primaryZoomLabel: TextView,
            primaryCameraMirror: CheckBox,
            secondaryZoomLabel: TextView,
            secondaryZoom: Spinner,
            secondaryCameraMirror: CheckBox,
            cameraHelp: TextView,
            availableSources: List<CameraSource>,
            sourceSpinner: Spinner,
        ) {
            // Everything below follows the source currently selected in the spinner.
            val source = availableSources[sourceSpinner.selectedItemPosition]
            cameraHelp.text = cameraSourceDescription(activity, source)
            // The IP camera panel shows only for the IP camera source; the extra cameras panel for
            // every source but the dual ones.
            ipPanel.visibility = if (source == CameraSource.IP_CAMERA) View.VISIBLE else View.GONE
            multiCameraPanel.visibility = if (source.isDartsDualCamera()) View.GONE else View.VISIBLE
            secondaryCameraControls.visibility = if (source.isDartsDualCamera()) View.VISIBLE else View.GONE
            // The swap checkbox shows exactly when the second camera's controls do.
            dualCameraSwap.visibility = secondaryCameraControls.visibility
            // For example DARTS_DUAL_USB labels the first controls for the first USB camera, and
            // below the second ones for the second USB camera with the USB swap text.
            val (zoom, mirror) = when (source) {
                CameraSource.BUILT_IN_FRONT, CameraSource.DARTS_DUAL -> R.string.front_camera_zoom to R.string.mirror_front_camera
                CameraSource.USB, CameraSource.AUTO -> R.string.usb_camera_zoom to R.string.mirror_usb_camera
                CameraSource.DARTS_DUAL_USB -> R.string.first_usb_camera_zoom to R.string.mirror_first_usb_camera
                else -> R.string.camera_zoom to R.string.mirror_camera
            }
            primaryZoomLabel.setText(zoom)
            primaryCameraMirror.setText(mirror)
            val dualUsb = source == CameraSource.DARTS_DUAL_USB
            secondaryZoomLabel.setText(if (dualUsb) R.string.second_usb_camera_zoom else R.string.second_camera_zoom)
            secondaryCameraMirror.setText(if (dualUsb) R.string.mirror_second_usb_camera else R.string.mirror_usb_camera)
            dualCameraSwap.setText(if (dualUsb) R.string.swap_sides_usb else R.string.swap_sides_front)
        }

        /** The setup panels' refresh: the camera help and controls, then the current source-change handler. */
        internal fun applySetupPanels(
            sourceChanged: Ref.ObjectRef<() -> Unit>,
            ipPanel: IpCameraSettingsPanel,
            multiCameraPanel: MultiCameraSettingsPanel,
            secondaryCameraControls: LinearLayout,
            dualCameraSwap: CheckBox,
            activity: MainActivity,
            primaryZoomLabel: TextView,
            primaryCameraMirror: CheckBox,
            secondaryZoomLabel: TextView,
            secondaryZoom: Spinner,
            secondaryCameraMirror: CheckBox,
            cameraHelp: TextView,
            availableSources: List<CameraSource>,
            sourceSpinner: Spinner,
        ) {
            // Refreshes the camera controls first, then runs whatever function sourceChanged
            // holds, which is a no-op until replaced.
            refreshCameraHelp(
                ipPanel, multiCameraPanel, secondaryCameraControls, dualCameraSwap, activity, primaryZoomLabel, primaryCameraMirror,
                secondaryZoomLabel, secondaryZoom, secondaryCameraMirror, cameraHelp, availableSources, sourceSpinner,
            )
            sourceChanged.element()
        }

        /**
         * Shows the sync delay of the selected source and input. The value typed for the combination left is kept
         * (within the allowed range) in [audioSyncDelayProfiles].
         */
        internal fun refreshAudioSyncDelay(
            ipPanel: IpCameraSettingsPanel,
            activeAudioSyncKey: Ref.ObjectRef<String>,
            audioSyncDelay: EditText,
            audioSyncDelayProfiles: MutableMap<String, Int>,
            availableSources: List<CameraSource>,
            sourceSpinner: Spinner,
            audioInputOptions: List<AudioInputOption>,
            audioInputSpinner: Spinner,
        ) {
            val source = availableSources[sourceSpinner.selectedItemPosition]
            // With the IP camera's own sound on, every input shares one key; otherwise the key
            // combines source and input.
            val key = if (source == CameraSource.IP_CAMERA && ipPanel.useCameraAudio) IP_CAMERA_AUDIO_SYNC_KEY
            else audioSyncProfileKey(source, audioInputOptions[audioInputSpinner.selectedItemPosition].preference)
            val left: String? = activeAudioSyncKey.element
            // Nothing changes when the key is the same, so a value being typed is not overwritten.
            if (key == left) return
            val typed = audioSyncDelay.text.toString().trim().toIntOrNull()
            // For example leaving a key with a typed value above the maximum stores the maximum; a
            // non-number typed is dropped and that key keeps its earlier value.
            if (left != null && typed != null) audioSyncDelayProfiles[left] = typed.coerceIn(MIN_AUDIO_SYNC_OFFSET_MS, MAX_AUDIO_SYNC_OFFSET_MS)
            activeAudioSyncKey.element = key
            // A key without a stored value shows 0, kept within the allowed range.
            audioSyncDelay.setText((audioSyncDelayProfiles[key] ?: 0).coerceIn(MIN_AUDIO_SYNC_OFFSET_MS, MAX_AUDIO_SYNC_OFFSET_MS).toString())
        }

        // Shows the bar's current percentage in the label.
        internal fun refreshMicrophoneVolumeLabel(microphoneVolumeLabel: TextView, activity: MainActivity, microphoneVolume: SeekBar) {
            microphoneVolumeLabel.text = activity.getString(R.string.mic_volume_value, microphoneVolume.progress)
        }

        /**
         * The camera image dialog's start: the live preview of the camera (both in darts dual) with the working
         * profiles and picture; each camera's controls go to the panel.
         */
        internal fun applyCameraImageSettings(
            activity: MainActivity,
            picture: Ref.ObjectRef<PictureAdjustment>,
            label: TextView,
            onStatus: (String, Boolean) -> Unit,
            source: CameraSource,
            secondCameraOnLeft: Boolean,
            primaryZoom: Float,
            secondaryZoom: Float,
            primaryMirrored: Boolean,
            secondaryMirrored: Boolean,
            textureView: TextureView,
            values: Map<String, CameraImageSettings>,
            preview: Ref.ObjectRef<Pair<(PictureAdjustment) -> Unit, () -> Unit>?>,
            controlPanel: CameraImageControlPanel,
            dialog: DialogInterface?,
        ) {
            // Shown until the session reports its own status.
            label.setText(R.string.preparing_camera_preview)
            // Each camera's controls reach the panel on the UI thread, under the camera's index.
            val attach = { index: Int, controls: ManualCameraControls -> activity.runOnUiThread { controlPanel.attachCamera(index, controls) } }
            if (source.isDartsDualCamera()) {
                val session = DualCameraPreviewSession(
                    activity, source, secondCameraOnLeft, primaryZoom, secondaryZoom, primaryMirrored, secondaryMirrored,
                    textureView, values, attach, onStatus, picture.element,
                )
                // Stored before start, so the dialog's dismiss can stop the session whatever start
                // does next.
                preview.element = Pair(session::setPicture, session::stop)
                session.start()
            } else {
                // A single camera always attaches its controls at index 0.
                val session = CameraPreviewSession(activity, source, primaryZoom, primaryMirrored, textureView, values, { attach(0, it) }, onStatus, picture.element)
                preview.element = Pair(session::setPicture, session::stop)
                session.start()
            }
        }

        /** Leaves the settings without saving: back to the platform screen with the saved configuration. */
        internal fun leaveSettings(existing: AppConfiguration, returnToPlatformOnSave: Boolean, activity: MainActivity) {
            // existing is the configuration the settings opened with, so edits on screen are
            // dropped, except what the setup already stored.
            activity.showPlatform(existing)
        }
        private const val TAG = "MainActivity"
        // Two automatic reopens per process; after that the recovery screen waits for the person.
        private const val AUTOMATIC_CRASH_REOPEN_LIMIT = 2
        // States in which canOfferAppUpdate does not offer an update.
        private val LIVE_STATES = setOf(StreamerState.STARTING, StreamerState.STREAMING, StreamerState.STREAMING_NO_AUDIO)
        // Set once per process by installCrashHandler.
        private var crashHandlerInstalled = false

        /** Reopens after a stored crash in this process (CrashReopenRunnable counts them); the countdown stops at the limit. */
        var automaticCrashReopens = 0
    }
}
