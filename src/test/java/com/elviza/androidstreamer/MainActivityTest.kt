package com.elviza.androidstreamer

import android.app.Activity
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
import com.elviza.androidstreamer.overlay.LocalScoreBus
import com.elviza.androidstreamer.service.StreamingService
import com.elviza.androidstreamer.service.StreamingStateBridge
import com.elviza.androidstreamer.streaming.StreamerState
import host.AndroidKeyStore
import host.PlatformServer
import java.io.File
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

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun setUp() = AndroidKeyStore.install()

    @Test
    fun withoutAStoredTableTheSignInScreenOpens() {
        val activity = start()

        assertTrue(context.getString(R.string.sign_in_open) in texts(activity))
        assertTrue(views(activity).none { it is WebView })
    }

    @Test
    fun aStoredTableOpensThePlatformsWebAppWithTheCodeHandedOverOnceAndTheScoreBridge() {
        val platform = AppPlatform.BILLIARD_ON
        AppConfigurationStore(context).save(AppConfiguration(platform, 7L, "7", "4321", "auth-7", CameraSource.AUTO, false, 1f, 1f, false, checkRefreshSeconds = 15))

        val web = views(start()).filterIsInstance<WebView>().single()
        assertEquals(platform.appUrl, shadowOf(web).lastLoadedUrl)

        web.webViewClient.onPageFinished(web, platform.appUrl)
        assertTrue("auth-7" in shadowOf(web).lastEvaluatedJavascript)
        assertFalse(AppConfigurationStore(context).shouldInjectAuthenticationCode())

        val bridge = shadowOf(web).getJavascriptInterface("AndroidStreamer")
        val payload = """{"schema":1,"sport":"billiardon","tableId":7,"matchId":0,"mode":"server","page":"p","sequence":1,"visible":true}"""
        bridge.javaClass.getMethod("pushScore", String::class.java).apply { isAccessible = true }.invoke(bridge, payload)
        assertNotNull(LocalScoreBus.latest(platform, 7L))
    }

    @Test
    fun thePlatformScreenStartsTheStreamingServiceAndShowsTheStateItPublished() {
        AppConfigurationStore(context).save(AppConfiguration(AppPlatform.SNOOKER_ON, 7L, "7", "4321", "auth-7", CameraSource.AUTO, false, 1f, 1f, false, checkRefreshSeconds = 15))
        StreamingStateBridge.publish(context, StreamerState.STREAMING)

        val status = views(start()).filterIsInstance<TextView>().single { it.text == "Stream: Streaming live" }
        assertEquals(context.getColor(R.color.status_streaming), status.currentTextColor)
        assertEquals(StreamingService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
    }

    @Test
    fun aFilledFormProvisionsTheTableOnTheChosenPlatformAndStoresIt() = serve {
        val activity = start()
        tap(activity, AppPlatform.DARTS_GAME_ON.label)
        fill(activity, "club", "1234", "7", "4321")
        tap(activity, context.getString(R.string.sign_in_open))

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
        fill(activity, "club", "1234", "7", " ")
        tap(activity, context.getString(R.string.sign_in_open))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(context.getString(R.string.err_enter_all) in texts(activity))
        assertFalse(requests.exists())
        assertNull(AppConfigurationStore(context).load())
    }

    /** Runs [test] with the platform stand-in serving one club with table 7; it gets the stand-in's request log. */
    private fun serve(test: (File) -> Unit) {
        val dir = folder.newFolder("platform")
        File(dir, "accounts.json").writeText(
            """{"clubs":[{"username":"club","pin":"1234","tables":[{"number":"7","pin":"4321","id":7,"authenticationCode":"auth-7"}]}]}""",
        )
        PlatformServer(dir).start().use { test(File(dir, "requests.log")) }
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun views(activity: Activity): List<View> = views(activity.window.decorView)

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts(activity: Activity) = views(activity).filterIsInstance<TextView>().map { it.text.toString() }

    private fun fill(activity: Activity, vararg values: String) =
        views(activity).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }

    private fun tap(activity: Activity, text: String) =
        views(activity).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
}
