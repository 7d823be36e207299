/*
 * Exercises MainActivity's settings screen, which opens from the platform screen after the table
 * PIN is typed into a dialog. One PlatformServer is shared by the whole class. setUp stores a
 * table-7 configuration and builds a fresh activity. The helpers then search the top shown dialog
 * or, when none is open, the activity. Each tap or selection drains the main looper so its effect
 * is on screen before the next step. The tests cover PIN refusal, remote settings revisions,
 * camera, audio-delay and refresh validation, the speed and AV tests, diagnostics, changing table
 * and logging off, and most end by reading what AppConfigurationStore holds.
 */
package com.elviza.androidstreamer

import android.app.Activity
import android.app.AlertDialog
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.AppConfigurationStore
import com.elviza.androidstreamer.config.AppPlatform
import com.elviza.androidstreamer.config.AudioInputMode
import com.elviza.androidstreamer.config.CameraImageControl
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.config.ExtraCameraSource
import com.elviza.androidstreamer.config.IpCameraSettings
import com.elviza.androidstreamer.service.RemoteSettingsSync
import com.elviza.androidstreamer.service.StreamingService
import com.elviza.androidstreamer.streaming.UploadSpeedTest
import com.elviza.androidstreamer.streaming.uvcCameraKey
import host.AndroidKeyStore
import host.Launcher
import java.io.File
import java.time.Duration
import host.PlatformServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The table matches the server's sample account, so the PIN 4321 typed by openSettings is
     * accepted.
     */
    private val saved = AppConfiguration(AppPlatform.SNOOKER_ON, 7L, "7", "4321", "auth-7", CameraSource.AUTO, false, 1f, 1f, true, checkRefreshSeconds = 15)
    private lateinit var activity: Activity

    companion object {
        /**
         * As a class rule, one folder serves every test. Files a test writes into it, such as
         * settings.json or accounts.json, stay there for later tests unless that test deletes
         * them.
         */
        @get:ClassRule @JvmStatic
        val folder = TemporaryFolder()
        /**
         * The server is kept in the companion because JUnit builds a new SettingsTest for each
         * test; only the first setUp starts it.
         */
        private var server: PlatformServer? = null

        @AfterClass @JvmStatic
        fun stop() {
            // The server is closed once, after the last test of the class.
            server?.close()
        }
    }

    @Before
    fun setUp() {
        // The platform stand-in with its sample club (table 7, PIN 4321), one for the class, started in the sandbox.
        if (server == null) server = PlatformServer(folder.newFolder("platform")).start()
        AndroidKeyStore.install()
        // Saving before the activity is built makes each test start on the platform screen rather
        // than on sign-in.
        AppConfigurationStore(context).save(saved)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun theTablePinOpensTheSettingsAndAWrongOneIsRefusedWithTheServersText() {
        tap(context.getString(R.string.settings))
        type(context.getString(R.string.field_table_pin), "1111")
        tap(context.getString(R.string.ok))
        // The server judges the PIN and its refusal text is shown, while the dialog stays open for
        // another try.
        waitFor { "Wrong table PIN." in texts() }
        assertTrue(dialog()!!.isShowing)

        type(context.getString(R.string.field_table_pin), "4321")
        tap(context.getString(R.string.ok))
        waitFor { dialog() == null && context.getString(R.string.tab_camera) in texts() }
    }

    @Test
    fun theSettingsOpenOnThePlatformsRevisionThatTheServiceAppliedAfterThePlatformScreenOpenedAndASaveKeepsIt() {
        // Revision 1 is marked applied, so the server's revision 2 counts as newer. syncSettings
        // applies checkRefreshSeconds 9, and the settings opened afterwards must carry that 9
        // through a save.
        RemoteSettingsSync(context).markApplied(saved, 1, "")
        val settings = File(folder.root, "platform/table-7/settings.json").apply { parentFile!!.mkdirs() }
        settings.writeText("""{"revision":2,"settings":{"checkRefreshSeconds":9}}""")
        // settings.json is deleted in finally because the folder is shared, and later tests would
        // otherwise receive revision 2 too.
        try { StreamingService.syncSettings(context, saved) } finally { settings.delete() }
        openSettings()
        tap(context.getString(R.string.save_return))
        assertEquals(9, AppConfigurationStore(context).load()!!.checkRefreshSeconds)
    }

    @Test
    fun cameraSettingsAreSavedAndABadIpCameraAddressIsRefusedWithItsMessage() {
        openSettings()
        select(context.getString(R.string.source_ip_camera))
        val address = views().filterIsInstance<EditText>().first { it.hint == context.getString(R.string.ip_address_hint) }
        // Choosing the IP camera source must show the address field. The other fields are changed
        // as well, so the refused save below also proves none of them was stored.
        assertTrue(address.isShown)
        address.setText("camera")
        select("1.5×")
        tap(context.getString(R.string.mirror_camera))
        // spinner = 1 picks the second spinner that offers the rear choice; the assertion below
        // expects it stored as extra camera slot 1 with BUILT_IN.
        select(context.getString(R.string.mc_source_rear), spinner = 1)
        tap(context.getString(R.string.save_return))
        // The expected refusal comes from IpCameraSettings.validated with the same address, so the
        // test follows whatever message that check produces. The source is still AUTO because the
        // refused save stored nothing.
        val refusal = runCatching { IpCameraSettings(address = "camera").validated() }.exceptionOrNull()!!.message!!
        assertTrue(refusal in texts())
        assertEquals(CameraSource.AUTO, AppConfigurationStore(context).load()!!.cameraSource)

        address.setText("rtsp://camera.example/stream")
        tap(context.getString(R.string.save_return))
        assertTrue(views().any { it is WebView })
        val stored = AppConfigurationStore(context).load()!!
        assertEquals(listOf(CameraSource.IP_CAMERA, "rtsp://camera.example/stream", 1.5f, true),
            listOf(stored.cameraSource, stored.ipCamera.address, stored.primaryCameraZoom, stored.primaryCameraMirrored))
        assertEquals(listOf(1 to ExtraCameraSource.BUILT_IN), stored.extraCameras.map { it.slot to it.source })
    }

    @Test
    fun theCameraImageDialogHandsAUsbCamerasControlsToThePanelAndKeepsAnEditedValueForThatCamera() {
        val device = Launcher.uvcCamera(2)
        // Launcher.uvcCamera gives a USB device that is registered with permission granted, so the
        // USB source has a camera under whose key the edited image values are kept.
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        openSettings()
        select(context.getString(R.string.source_usb))
        tap(context.getString(R.string.camera_image_test))
        // The dialog's preview surface appears, as the display would make it.
        views().filterIsInstance<TextureView>().single().let { it.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720) }
        val brightness = CameraImageControl.BRIGHTNESS.label
        waitFor { views().any { it is SeekBar && it.contentDescription == brightness } }
        val bar = views().filterIsInstance<SeekBar>().first { it.contentDescription == brightness }
        // The progress is set directly and the stop-tracking callback fired by hand, as a finger
        // lifting would, and the updated text must then appear.
        bar.progress = 900
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        waitFor { context.getString(R.string.cip_updated) in texts() }
        tap(context.getString(R.string.done))
        tap(context.getString(R.string.save_return))

        val profiles = AppConfigurationStore(context).load()!!.cameraImageProfiles
        // Only this device's uvcCameraKey may be stored, and brightness is only checked to be
        // above 0, not against a set value.
        assertEquals(setOf(uvcCameraKey(context, device)), profiles.keys)
        assertTrue(profiles.values.single()[CameraImageControl.BRIGHTNESS]!! > 0.0)
    }

    @Test
    fun theAudioSyncDelayIsKeptPerSourceAndInputAndADelayOutOfRangeIsRefused() {
        openSettings()
        tap(context.getString(R.string.tab_audio))
        val delay = views().filterIsInstance<EditText>().first { it.hint == context.getString(R.string.audio_sync_offset_hint) }
        // The delay field follows the chosen source and input pair. 120 goes with AUTO source and
        // AUTO input. Switching the input shows that pair's 0, and -80 goes with AUTO|TABLET.
        // Switching the source to built-in shows 0 again, this time for BUILT_IN|TABLET.
        delay.setText("120")
        select(context.getString(R.string.ad_device_mic))
        assertEquals("0", delay.text.toString())
        delay.setText("-80")
        tap(context.getString(R.string.tab_camera))
        select(context.getString(R.string.source_built_in))
        assertEquals("0", delay.text.toString())
        delay.setText("9000")
        tap(context.getString(R.string.save_return))
        // 9000 is refused with the range error and nothing is saved, so the corrected 40 below
        // replaces it for the BUILT_IN|TABLET pair.
        assertTrue(context.getString(R.string.err_sync_range) in texts())

        delay.setText("40")
        tap(context.getString(R.string.save_return))
        val stored = AppConfigurationStore(context).load()!!
        // Each key joins source and input with a bar and ends in ::0. The input chosen last,
        // TABLET, is the one saved as the audio input mode.
        assertEquals(mapOf("AUTO|AUTO::0" to 120, "AUTO|TABLET::0" to -80, "BUILT_IN|TABLET::0" to 40), stored.audioSyncDelayProfiles)
        assertEquals(AudioInputMode.TABLET, stored.audioInput.mode)
    }

    @Test
    fun theScoreRefreshIntervalIsRefusedOutsideOneToThirtySeconds() {
        openSettings()
        val refresh = views().filterIsInstance<EditText>().first { it.hint == context.getString(R.string.refresh_interval_hint) }
        // 0 and 31 lie just outside the allowed 1 to 30 seconds, and each is refused; 30, the top
        // edge, is then saved.
        for (seconds in listOf("0", "31")) {
            refresh.setText(seconds)
            tap(context.getString(R.string.save_return))
            assertTrue(context.getString(R.string.err_refresh_range) in texts())
        }
        refresh.setText("30")
        tap(context.getString(R.string.save_return))
        assertEquals(30, AppConfigurationStore(context).load()!!.checkRefreshSeconds)
    }

    @Test
    fun theUploadSpeedTestReportsTheTierThatTheMeasuredUploadAllows() {
        openSettings()
        tap(context.getString(R.string.tab_test))
        tap(context.getString(R.string.speed_button))
        val running = context.getString(R.string.speed_running)
        waitFor { running !in texts() }
        // Formatting the result string with empty arguments and keeping the text before its first
        // space gives a prefix that does not depend on the speed measured. The Mbps figure is cut
        // from the line, and the whole line is rebuilt with UploadSpeedTest.bestFor to check the
        // tier.
        val result = texts().first { it.startsWith(context.getString(R.string.speed_result_enough, "", "").substringBefore(' ')) }
        val mbps = result.substringAfter(": ").substringBefore(' ')
        assertEquals(context.getString(R.string.speed_result_enough, mbps, UploadSpeedTest.bestFor(mbps.toDouble())), result)
    }

    @Test
    fun theAvTestStartsTheEnginesLocalTestAndReportsItsSummary() {
        openSettings()
        tap(context.getString(R.string.tab_test))
        select("480p")
        tap(context.getString(R.string.start_av_test))
        // As in the camera image test, the preview surface is made available by hand. The summary
        // must then mention the output and the 480 chosen.
        views().filterIsInstance<TextureView>().single().let { it.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720) }
        waitFor { texts().any { "Output" in it && "480" in it } }
        tap(context.getString(R.string.close))
    }

    @Test
    fun sentDiagnosticsShowTheReportIdThatThePlatformGave() {
        openSettings()
        tap(context.getString(R.string.tab_help))
        tap(context.getString(R.string.send_diagnostics))
        tap(context.getString(R.string.send))
        // Formatting with an empty id leaves only the message's prefix, so whatever follows it on
        // screen is the id, under which the server must have filed the report in
        // table-7/diagnostics.
        val sent = context.getString(R.string.diag_sent_message, "")
        waitFor { texts().any { it.startsWith(sent) } }
        val id = texts().first { it.startsWith(sent) }.removePrefix(sent)
        assertTrue(File(folder.root, "platform/table-7/diagnostics/$id.txt").isFile)
    }

    @Test
    fun diagnosticsRefusedByThePlatformShowItsText() {
        // The settings open with the PIN typed; the stored configuration's PIN is wrong.
        AppConfigurationStore(context).save(saved.copy(tablePin = "1111"))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openSettings()
        tap(context.getString(R.string.tab_help))
        tap(context.getString(R.string.send_diagnostics))
        tap(context.getString(R.string.send))
        waitFor { "Wrong table PIN." in texts() }
        assertTrue(context.getString(R.string.diag_failed_title) in texts())
    }

    @Test
    fun changingTheTableKeepsTheSettingsWithTheNewTable() {
        // Table 8 is added to the shared accounts.json. Pressing change first with the fields
        // empty must be refused with the missing-fields error.
        File(folder.root, "platform/accounts.json").writeText("""{"clubs":[{"username":"club","pin":"1234","tables":[
            {"number":"7","pin":"4321","id":7,"authenticationCode":"auth-7"},{"number":"8","pin":"5678","id":8,"authenticationCode":"auth-8"}]}]}""")
        openSettings()
        tap(context.getString(R.string.tab_account))
        tap(context.getString(R.string.change_table_login))
        assertTrue(context.getString(R.string.err_enter_all) in texts())
        listOf(R.string.field_club_username to "club", R.string.field_club_pin to "1234", R.string.field_table_number to "8",
            R.string.field_table_pin to "5678").forEach { (hint, value) -> type(context.getString(hint), value) }
        tap(context.getString(R.string.change_table_login))
        waitFor { views().any { it is WebView } }
        // Only the four table fields may differ from the saved configuration, so every other
        // setting carried over to the new table.
        assertEquals(saved.copy(tableId = 8L, tableNumber = "8", tablePin = "5678", tableAuthenticationCode = "auth-8"),
            AppConfigurationStore(context).load())
    }

    @Test
    fun loggingOffClearsTheStoredTableAndShowsSignIn() {
        openSettings()
        tap(context.getString(R.string.tab_account))
        tap(context.getString(R.string.log_off))
        // The same label is tapped twice. The second tap goes to the top dialog, which views()
        // searches first when one shows; afterwards the store is empty and sign-in and the toast
        // appear.
        tap(context.getString(R.string.log_off))
        assertNull(AppConfigurationStore(context).load())
        assertTrue(context.getString(R.string.sign_in_open) in texts())
        assertEquals(context.getString(R.string.logged_off_toast), ShadowToast.getTextOfLatestToast())
    }

    private fun openSettings() {
        // The correct PIN is typed, then the helper waits until the dialog has closed and the
        // camera tab shows, so later taps act on the settings screen.
        tap(context.getString(R.string.settings))
        type(context.getString(R.string.field_table_pin), "4321")
        tap(context.getString(R.string.ok))
        waitFor { dialog() == null && context.getString(R.string.tab_camera) in texts() }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            // After 20 s, check throws with every text on screen, so a timeout message tells what
            // the screen showed.
            check(System.currentTimeMillis() < deadline) { "timed out; the screen shows ${texts()}" }
            // The looper's clock follows real time, as on the tablet.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * Takes the most recently shown dialog that is still open. When there is none, the result is
     * null and views() falls back to the activity.
     */
    private fun dialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing } as AlertDialog?

    /** The views of the top dialog, or of the activity when none shows. */
    private fun views(): List<View> = views(dialog()?.window?.decorView ?: activity.window.decorView)

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(text: String) {
        views().filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun type(hint: String, text: String) = views().filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

    /** Picks the choice in the first (or a later) spinner that offers it. */
    private fun select(choice: String, spinner: Int = 0) {
        // Only spinners whose items include choice are counted, and the index picks among them. A
        // missing choice throws, either at the index or at first.
        val spinner = views().filterIsInstance<Spinner>().filter { view -> (0 until view.count).any { view.getItemAtPosition(it) == choice } }[spinner]
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == choice })
        shadowOf(Looper.getMainLooper()).idle()
    }
}
