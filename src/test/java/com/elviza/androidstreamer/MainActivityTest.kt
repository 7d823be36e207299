/*
 * Drives MainActivity under Robolectric through each way the app starts: the sign-in form, a
 * stored table opening the platform web app, streaming status, provisioning, exit, crash recovery
 * and the update offer. Each test first seeds state, such as a saved AppConfiguration, a crash
 * report, or files in the folder a local PlatformServer serves from. It then starts the activity
 * and inspects the whole view tree, found by walking down from the decor view. Tests that talk to
 * the server wrap their body in serve, which starts PlatformServer over a fresh folder and closes
 * it afterwards. They then drain the main looper repeatedly until the expected screen appears,
 * since the server answers away from the main thread.
 */
package com.elviza.androidstreamer

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.AppConfigurationStore
import com.elviza.androidstreamer.config.AppPlatform
import com.elviza.androidstreamer.config.CameraSource
import com.elviza.androidstreamer.diagnostics.CrashReportStore
import com.elviza.androidstreamer.overlay.LocalScoreBus
import com.elviza.androidstreamer.service.StreamingService
import com.elviza.androidstreamer.service.StreamingStateBridge
import com.elviza.androidstreamer.streaming.StreamerState
import host.AndroidKeyStore
import host.PlatformServer
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The key store is installed before every test so that the encrypting AppConfigurationStore
     * has keys to save and load with.
     */
    @Before
    fun setUp() = AndroidKeyStore.install()

    @Test
    fun withoutAStoredTableTheSignInScreenOpens() {
        // With nothing stored, the activity opens on the sign-in form, so the form's open button
        // text is on screen and no WebView is built.
        val activity = start()

        assertTrue(context.getString(R.string.sign_in_open) in texts(activity))
        assertTrue(views(activity).none { it is WebView })
    }

    @Test
    fun aStoredTableOpensThePlatformsWebAppWithTheCodeHandedOverOnceAndTheScoreBridge() {
        val platform = AppPlatform.BILLIARD_ON
        // Positional arguments follow AppConfiguration's order: platform, table id 7, table number
        // "7", table PIN "4321", authentication code "auth-7", camera source, then swap flag, two
        // zooms and audio flag.
        AppConfigurationStore(context).save(AppConfiguration(platform, 7L, "7", "4321", "auth-7", CameraSource.AUTO, false, 1f, 1f, false, checkRefreshSeconds = 15))

        val web = views(start()).filterIsInstance<WebView>().single()
        assertEquals(platform.appUrl, shadowOf(web).lastLoadedUrl)

        // Robolectric's WebView only records what was loaded, so the page finish is called by
        // hand. The code goes into the page on that call, and afterwards the store reports that it
        // should not be injected again, so it is handed over once.
        web.webViewClient.onPageFinished(web, platform.appUrl)
        assertTrue("auth-7" in shadowOf(web).lastEvaluatedJavascript)
        assertFalse(AppConfigurationStore(context).shouldInjectAuthenticationCode())

        // The object registered as AndroidStreamer is not typed in this test, so pushScore is
        // looked up by reflection and made accessible. A schema-1 payload for table 7 must then
        // land in LocalScoreBus under the same platform and table.
        val bridge = shadowOf(web).getJavascriptInterface("AndroidStreamer")
        val payload = """{"schema":1,"sport":"billiardon","tableId":7,"matchId":0,"mode":"server","page":"p","sequence":1,"visible":true}"""
        bridge.javaClass.getMethod("pushScore", String::class.java).apply { isAccessible = true }.invoke(bridge, payload)
        assertNotNull(LocalScoreBus.latest(platform, 7L))
    }

    @Test
    fun thePlatformScreenStartsTheStreamingServiceAndShowsTheStateItPublished() {
        AppConfigurationStore(context).save(AppConfiguration(AppPlatform.SNOOKER_ON, 7L, "7", "4321", "auth-7", CameraSource.AUTO, false, 1f, 1f, false, checkRefreshSeconds = 15))
        // The state is published before the activity starts, so the screen shows the STREAMING
        // text and colour at once. Opening the platform screen must also start StreamingService.
        StreamingStateBridge.publish(context, StreamerState.STREAMING)

        val status = views(start()).filterIsInstance<TextView>().single { it.text == "Stream: Streaming live" }
        assertEquals(context.getColor(R.color.status_streaming), status.currentTextColor)
        assertEquals(StreamingService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    }

    @Test
    fun aFilledFormProvisionsTheTableOnTheChosenPlatformAndStoresIt() = serve {
        val activity = start()
        // The platform is chosen by its label. Then the EditTexts are filled in layout order with
        // club user name, club PIN, table number and table PIN, matching the account written by
        // serve.
        tap(activity, AppPlatform.DARTS_GAME_ON.label)
        fill(activity, "club", "1234", "7", "4321")
        tap(activity, context.getString(R.string.sign_in_open))

        // Provisioning goes to PlatformServer off the main thread, so the loop sleeps and drains
        // the main looper until a WebView appears or 20 s pass. If time runs out, the assertions
        // below fail instead of the test hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (views(activity).none { it is WebView } && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val stored = AppConfigurationStore(context).load()!!
        assertEquals(listOf(AppPlatform.DARTS_GAME_ON, 7L, "7", "4321", "auth-7"),
            listOf(stored.platform, stored.tableId, stored.tableNumber, stored.tablePin, stored.tableAuthenticationCode))
        assertEquals(AppPlatform.DARTS_GAME_ON.appUrl, shadowOf(views(activity).filterIsInstance<WebView>().single()).lastLoadedUrl)
    }

    @Test
    fun anEmptyFieldIsRefusedWithoutARequest() = serve { requests ->
        val activity = start()
        // The last field holds only a space, which must count as empty: the error text shows,
        // nothing is stored, and the request log, if the server wrote one at all, has no provision
        // request.
        fill(activity, "club", "1234", "7", " ")
        tap(activity, context.getString(R.string.sign_in_open))
        // The half second gives a request that should not have been sent time to reach the
        // server's log before the log is read.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(context.getString(R.string.err_enter_all) in texts(activity))
        assertFalse(requests.exists() && "provision" in requests.readText())
        assertNull(AppConfigurationStore(context).load())
    }

    @Test
    fun exitEndsTheActiveMatchWithTheTablesCredentialsStopsStreamingAndLeaves() = serve { requests ->
        AppConfigurationStore(context).save(AppConfiguration(AppPlatform.SNOOKER_ON, 7L, "7", "4321", "auth-7", CameraSource.AUTO, false, 1f, 1f, false, checkRefreshSeconds = 15))
        val activity = start()
        // Exit asks for confirmation first. The positive button ends the match on the server with
        // table 7's credentials, stops the service and finishes the activity.
        tap(activity, context.getString(R.string.exit))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        assertTrue(until { activity.isFinishing })
        // The server writes exits per table into table-7/exits.log beside requests.log, and the
        // expected line names the platform host and the exit call.
        assertTrue(File(requests.parentFile, "table-7/exits.log").readText().contains("platform-a.example exit"))
        assertEquals(StreamingService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
    }

    @Test
    fun aStoredCrashShowsTheRecoveryScreenWhoseCountdownOpensTheAppAgain() {
        // The counter is static on MainActivity and survives from test to test, so it is reset to
        // 0 before checking that one automatic reopen raises it to 1.
        MainActivity.automaticCrashReopens = 0
        CrashReportStore(context).save("main", IllegalStateException("camera gone"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        assertTrue(context.getString(R.string.startup_problem_title) in texts(activity))
        // The recovery screen shows the thread name the report was saved with, together with the
        // exception message.
        assertTrue(texts(activity).any { it.startsWith("Thread: main") && "camera gone" in it })
        tap(activity, context.getString(R.string.copy_crash_report))
        assertTrue("camera gone" in context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        // Advancing the looper clock 3 s runs the countdown. The stored report is cleared, the
        // counter rises, this activity is destroyed, and the activity the controller now holds
        // shows sign-in because no table is stored.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertNull(CrashReportStore(context).load())
        assertEquals(1, MainActivity.automaticCrashReopens)
        assertTrue(activity.isDestroyed)
        assertTrue(context.getString(R.string.sign_in_open) in texts(controller.get()))
    }

    @Test
    fun aNewerReleaseOnTheUpdateServerIsOfferedAtTheStart() = serve { requests ->
        File(requests.parentFile, "updates").mkdirs()
        File(requests.parentFile, "updates/release.json").writeText(
            """{"schemaVersion":1,"release":{"packageName":"com.streamon.obcrevolution","versionCode":54,"versionName":"1.16.0",""" +
                """"minSdk":24,"url":"https://updates.example/apps/StreamON-1.16.0-release.apk","size":4,"sha256":"${"0".repeat(64)}"}}""",
        )
        // The offer is expected once the window gains focus, so windowFocusChanged(true) is sent
        // after setup. The dialog title must carry the release's versionName.
        Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)

        assertTrue(until { ShadowAlertDialog.getLatestAlertDialog() != null })
        assertEquals(context.getString(R.string.upd_available_title, "1.16.0"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    /** Runs [test] with the platform stand-in serving one club with table 7; it gets the stand-in's request log. */
    private fun serve(test: (File) -> Unit) {
        val dir = folder.newFolder("platform")
        // The server's only club is user club with PIN 1234, and its only table is 7 with PIN 4321
        // and code auth-7, the values the tests type and expect back.
        File(dir, "accounts.json").writeText(
            """{"clubs":[{"username":"club","pin":"1234","tables":[{"number":"7","pin":"4321","id":7,"authenticationCode":"auth-7"}]}]}""",
        )
        // use closes the server even when test throws, so the next test can start its own server
        // over a new folder.
        PlatformServer(dir).start().use { test(File(dir, "requests.log")) }
    }

    /** Lets the main looper run until [done] or 20 s have passed; gives [done]. */
    private fun until(done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // done is read once more after the loop, so a condition met on the last drain still counts
        // and a timeout returns false.
        return done()
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun views(activity: Activity): List<View> = views(activity.window.decorView)

    /**
     * The walk is depth-first with each parent before its children, so fill and tap meet fields
     * and buttons in layout order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * zip stops at the shorter list, so surplus values or surplus fields are ignored without
     * error.
     */
    private fun fill(activity: Activity, vararg values: String) =
        views(activity).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }

    /**
     * first throws when no TextView carries exactly this text, so a missing button fails the test
     * right at the tap.
     */
    private fun tap(activity: Activity, text: String) =
        views(activity).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
}
