/*
 * Checks for a newer release, offers it in a dialog, downloads and verifies the APK on a
 * background thread, then hands it to the system package installer. All background work runs on
 * one single-thread executor, and each result is posted back to the UI thread. There, the flags
 * checking, downloading, offered and closed decide which step may run next. A verified download is
 * saved in shared preferences so it survives restarts. onResume decides whether to show the offer
 * or to continue an install once the unknown-sources settings screen returns.
 */
package com.elviza.androidstreamer.update

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.elviza.androidstreamer.R
import java.io.File
import java.util.concurrent.Executors

/**
 * canPresent gates every dialog and install step, beforeInstall can veto launching the installer,
 * onInstallerClosed runs when the installer returns or fails to launch, and style is applied to
 * each dialog this class shows.
 */
class AppUpdater(
    private val activity: ComponentActivity,
    private val canPresent: () -> Boolean,
    private val beforeInstall: () -> Boolean,
    private val onInstallerClosed: () -> Unit,
    private val style: (AlertDialog) -> Unit,
) {
    /**
     * One thread runs the check, the download and the verification in turn, and close interrupts
     * it with shutdownNow.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val preferences = activity.getSharedPreferences("streamon_updates", Context.MODE_PRIVATE)
    /**
     * Holds the most recent UpdateClient so close can cancel an in-flight request.
     */
    private var client: UpdateClient? = null
    private var checking = false
    private var downloading = false
    private var available: UpdateRelease? = null
    /**
     * True once the offer has been shown for the current release, so onResume does not show it
     * again on every resume; it is reset wherever the user should be offered again.
     */
    private var offered = false
    private var closed = false
    /**
     * Set by the permission result so the next onResume goes straight to installReady instead of
     * showing the offer.
     */
    private var installAfterPermission = false
    private var dialog: AlertDialog? = null
    /**
     * Release and verified file, restored at construction so an earlier download can be installed
     * without fetching it again.
     */
    private var ready = loadReady()

    /**
     * Both launchers are registered in the constructor, because registerForActivityResult must run
     * before the activity is started.
     */
    private val permissionLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Below API 26 there is no per-app install permission, so returning from settings counts
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()) {
            installAfterPermission = true
            onResume()
        } else message(activity.getString(R.string.upd_saved_no_permission))
    }

    private val installerLauncher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Marks the offer as shown so it does not reappear right after the user leaves the
        // installer without installing.
        offered = true
        onInstallerClosed()
    }

    // Restores a previously downloaded and verified update, discarding it when it is stale or missing.
    private fun loadReady(): Pair<UpdateRelease, File>? = runCatching {
        val json = preferences.getString("verified_release", null) ?: return null
        val release = UpdateRelease.parseResponse(json) ?: return null
        val file = File(activity.cacheDir, "app-updates/streamon-update.apk")
        // The release must still pass isNewerThan with 51L and the device SDK. If it fails, or the
        // file is gone, both the preference and the file are removed so neither outlives the
        // other.
        if (!release.isNewerThan(51L, Build.VERSION.SDK_INT) || !file.isFile) {
            preferences.edit().remove("verified_release").apply()
            file.delete()
            null
        } else release to file
    }.getOrNull()

    /**
     * A manual check toasts every outcome, while an automatic one stays silent unless an offer is
     * shown.
     */
    fun check(manual: Boolean = false) {
        if (closed || checking || downloading) return
        if (manual && !canPresent()) { message(activity.getString(R.string.update_finish_first)); return }
        // A ready download skips the network; clearing offered makes onResume show the install
        // offer again.
        if (manual && ready != null) { offered = false; onResume(); return }
        checking = true
        if (manual) message(activity.getString(R.string.upd_checking))
        val updater = UpdateClient().also { client = it }
        executor.execute {
            val result = runCatching { updater.latest() }
            activity.runOnUiThread {
                // close may have run while the request was in flight.
                if (closed) return@runOnUiThread
                checking = false
                result.onSuccess {
                    // Releases that fail isNewerThan are dropped, so available stays null.
                    available = it?.takeIf { release ->
                        release.isNewerThan(51L, Build.VERSION.SDK_INT)
                    }
                    offered = false
                    if (available == null && manual) message(when {
                        it == null -> activity.getString(R.string.upd_none_published)
                        // For example, a release with minSdk 30 on an API 28 device reports that
                        // API 30 is required.
                        it.minSdk > Build.VERSION.SDK_INT -> activity.getString(R.string.upd_requires_api, it.minSdk)
                        else -> activity.getString(R.string.upd_up_to_date, "1.15.0")
                    })
                    onResume()
                }
                // Failures stay silent on automatic checks.
                result.exceptionOrNull()?.let { if (manual) message(activity.getString(R.string.upd_check_failed)) }
            }
        }
    }

    fun onResume() {
        // Requires window focus, so no offer opens while another dialog or window holds focus.
        if (closed || checking || downloading || !canPresent() || !activity.hasWindowFocus()) return
        if (installAfterPermission) { installAfterPermission = false; installReady(); return }
        if (offered || dialog?.isShowing == true) return
        // ready wins over available, so an already verified file is installed rather than
        // downloaded again.
        val release = ready?.first ?: available ?: return
        offered = true
        // Size is shown in MiB to one decimal: 15,728,640 bytes gives 15.0.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.upd_available_title, release.versionName))
            .setMessage(
                activity.getString(
                    R.string.upd_available_message,
                    "1.15.0",
                    release.versionName,
                    "%.1f".format(release.bytes / 1_048_576.0),
                )
            )
            .setNegativeButton(R.string.upd_later, null)
            .setPositiveButton(if (ready != null) R.string.upd_install else R.string.upd_download) { _, _ ->
                if (ready != null) installReady() else download(release)
            }
            .show()
            .also { style(it); dialog = it }
    }

    private fun download(release: UpdateRelease) {
        if (!canPresent()) { message(activity.getString(R.string.update_finish_first)); return }
        downloading = true
        val updater = UpdateClient().also { client = it }
        // The range 0 to 100 matches the percent values passed by the download callback.
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        // The dialog cannot be dismissed by back or outside taps, so only the cancel button, which
        // cancels the client, ends it early.
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.upd_downloading_title, release.versionName))
            .setMessage(activity.getString(R.string.upd_downloading_message, 0))
            .setView(progress)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { _, _ -> updater.cancel() }
            .show()
            .also { style(it); dialog = it }
        executor.execute {
            val result = runCatching {
                val file = updater.download(release, File(activity.cacheDir, "app-updates")) { value ->
                    activity.runOnUiThread {
                        // Progress updates can still arrive after the dialog was dismissed or the
                        // updater closed.
                        if (closed || !progressDialog.isShowing) return@runOnUiThread
                        // At 100 the text changes to verifying, since ApkVerifier runs next.
                        progress.progress = value
                        progressDialog.setMessage(
                            if (value == 100) activity.getString(R.string.upd_verifying)
                            else activity.getString(R.string.upd_downloading_message, value),
                        )
                    }
                }
                // An unverified file is deleted so it is never saved as ready.
                try {
                    ApkVerifier.verify(activity, file, release)
                    file
                } catch (error: Exception) {
                    file.delete()
                    throw error
                }
            }
            activity.runOnUiThread {
                if (closed) return@runOnUiThread
                downloading = false
                // Read before dismissing: if the user pressed cancel, the dialog is already gone,
                // so neither the error toast nor the automatic install happens.
                val visible = progressDialog.isShowing
                progressDialog.dismiss()
                dialog = null
                result.onSuccess {
                    ready = release to it
                    // Stored as JSON so loadReady can rebuild the release after a restart.
                    preferences.edit().putString("verified_release", release.asResponseJson()).apply()
                    // When the install cannot start now, clearing offered lets the next onResume
                    // offer it.
                    if (visible && canPresent()) installReady() else offered = false
                }
                result.exceptionOrNull()?.let { error ->
                    if (visible) message(error.message ?: activity.getString(R.string.upd_download_failed))
                }
            }
        }
    }

    /**
     * Verifies the cached file again before each launch, because it may come from an earlier run
     * via loadReady.
     */
    private fun installReady() {
        val (release, file) = ready ?: return
        if (closed) return
        if (!canPresent()) { offered = false; return }
        // From API 26 on, the app needs the unknown-sources permission. The settings screen is
        // opened through permissionLauncher, whose result returns here through
        // installAfterPermission and onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.upd_allow_title)
                .setMessage(R.string.upd_allow_message)
                .setNegativeButton(R.string.not_now, null)
                .setPositiveButton(R.string.upd_open_android_settings) { _, _ ->
                    runCatching {
                        permissionLauncher.launch(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                        )
                    }.onFailure { message(activity.getString(R.string.upd_settings_open_failed)) }
                }
                .show()
                .also { style(it); dialog = it }
            return
        }
        // Setting checking blocks check and onResume while verification runs.
        checking = true
        executor.execute {
            val result = runCatching { ApkVerifier.verify(activity, file, release) }
            activity.runOnUiThread {
                if (closed) return@runOnUiThread
                checking = false
                // A failed check drops ready, the preference and the file, so the next check
                // starts over.
                result.exceptionOrNull()?.let { error ->
                    ready = null
                    preferences.edit().remove("verified_release").apply()
                    file.delete()
                    message(error.message ?: activity.getString(R.string.upd_verify_failed))
                }
                result.onSuccess {
                    if (!canPresent()) { offered = false; return@onSuccess }
                    // A veto from the host clears offered so the install is offered again later.
                    if (!beforeInstall()) { offered = false; return@onSuccess }
                    // A content URI with a read grant lets the installer read the file in the app
                    // cache. On launch failure, onInstallerClosed still runs, so the host gets the
                    // same callback as when the installer returns.
                    runCatching {
                        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", file)
                        installerLauncher.launch(Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        })
                    }.onFailure { onInstallerClosed(); message(activity.getString(R.string.upd_installer_failed)) }
                }
            }
        }
    }

    /**
     * Toasts are suppressed once closed.
     */
    private fun message(text: String) {
        if (!closed) Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }

    /**
     * closed is set first so posted callbacks return early. shutdownNow leaves the executor
     * unusable, so an instance cannot be used again after close.
     */
    fun close() {
        closed = true
        client?.cancel()
        dialog?.dismiss()
        executor.shutdownNow()
    }
}
