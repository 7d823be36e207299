// The host's launcher: runs MainActivity under Robolectric with the platform stand-in, prints what the screen shows
// and reads lines from standard input as the person at the tablet (see the README). stubs/host/start runs it through
// JUnitCore; its name has no Test suffix, so surefire never runs it.
package host

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraMetadataNative
import android.database.sqlite.SQLiteDatabase
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioRecord
import android.media.AudioSystem
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import android.graphics.SurfaceTexture
import android.os.Handler
import android.util.Range
import android.util.Rational
import android.content.pm.PackageInfo
import android.content.pm.PackageParser
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.pm.pkg.FrameworkPackageUserState
import android.text.method.PasswordTransformationMethod
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import java.io.FileNotFoundException
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageParser
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Launcher.ArchiveReader::class, Launcher.TabletAudio::class, Launcher.TabletMicrophone::class,
    Launcher.TabletCameraInfo::class, Launcher.TabletCaptureSession::class])
class Launcher {
    private val input = LinkedBlockingQueue<String>()
    // the controller's activity: after recreate() the new one
    private val activity: Activity get() = controller.get()
    private lateinit var controller: ActivityController<out Activity>
    private val EOF = "\u0004"
    private var shown = ""
    private var shownAt = 0L
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var toasts = 0
    // the real time up to which the main looper has run: its clock keeps pace between steps too
    private var clock = 0L

    @Test
    fun session() {
        AndroidKeyStore.install()
        tablet()
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        println("(the tablet's gallery: ${Gallery.folder})")
        val server = runCatching { PlatformServer(File("target/platform")).start() }
            .onFailure { println("(platform stand-in not started here: $it)") }.getOrNull()
        Thread({ generateSequence(::readLine).forEach(input::put); input.put(EOF) }, "stdin").apply { isDaemon = true }.start()
        println()
        launch()
        var open = true
        while (open && !activity.isFinishing) {
            try {
                open = step()
            } catch (crash: Exception) {
                // as on the tablet: the app's uncaught-exception handler sees it, and the person opens the app again
                println("! the app crashed: $crash")
                Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), crash)
                launch()
            }
        }
        if (activity.isFinishing) println("(the activity finished)")
        server?.close()
    }

    private fun launch() {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("com.elviza.androidstreamer.MainActivity") as Class<out Activity>
        // the window gets focus once the activity shows, as on the tablet
        controller = Robolectric.buildActivity(type).setup().windowFocusChanged(true)
        run(1.0)
        show()
    }

    /**
     * The tablet's settings for app updates: this app may install apps, and it is signed with the certificate in
     * target/platform/updates/app.cer, when there is one (the README shows how to make it with an update APK).
     */
    private fun tablet() {
        val application = RuntimeEnvironment.getApplication()
        val packages = shadowOf(application.packageManager)
        // as on a tablet where the person has allowed the camera and the microphone, and installing updates
        shadowOf(application).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        packages.setCanRequestPackageInstalls(true)
        // its free storage: 32 GB for the app's files
        ShadowStatFs.registerStats(application.getExternalFilesDir(null)!!, 16 * 1024 * 1024, 8 * 1024 * 1024, 8 * 1024 * 1024)
        // its built-in cameras: one at the back, one at the front
        shadowOf(application.getSystemService(CameraManager::class.java)).apply {
            addCamera("0", builtInCamera(CameraCharacteristics.LENS_FACING_BACK))
            addCamera("1", builtInCamera(CameraCharacteristics.LENS_FACING_FRONT))
        }
        val certificate = File("target/platform/updates/app.cer").takeIf { it.isFile } ?: return
        packages.getInternalMutablePackageInfo(application.packageName).signingInfo =
            signingInfo(listOf(certificate.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }))
    }

    /**
     * The tablet's microphones, which every context's audio manager lists (Robolectric keeps one manager each): the
     * built-in one, and the microphone of each USB camera plugged in since.
     */
    @Implements(AudioManager::class)
    class TabletAudio : ShadowAudioManager() {
        init {
            // one list for every manager, so each lists a microphone plugged in later
            ReflectionHelpers.setField(this, "inputDevices", inputs)
        }

        companion object {
            private val inputs = CopyOnWriteArrayList(listOf(microphone(AudioSystem.DEVICE_IN_BUILTIN_MIC, null, 0)))

            /** As when a USB camera with its microphone is plugged in: a USB audio input named after the camera. */
            fun plug(camera: UsbDevice) {
                inputs += microphone(AudioSystem.DEVICE_IN_USB_DEVICE, camera.productName, inputs.size)
            }

            private fun microphone(type: Int, name: String?, id: Int): AudioDeviceInfo {
                val microphone = AudioDeviceInfoBuilder.newBuilder().build()
                // the builder knows output types only and fills in no role, name, id or formats: an input source, 48 kHz mono
                val port = ReflectionHelpers.getField<Any>(microphone, "mPort")
                mapOf("mType" to type, "mRole" to AudioPort.ROLE_SOURCE, "mName" to name, "mSamplingRates" to intArrayOf(48_000),
                    "mChannelMasks" to intArrayOf(AudioFormat.CHANNEL_IN_MONO), "mChannelIndexMasks" to intArrayOf(),
                ).forEach { (field, value) -> ReflectionHelpers.setField(port, field, value) }
                ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
                return microphone
            }
        }
    }

    /**
     * The microphone hears a steady 440 Hz tone as it plays (16-bit samples at 48 kHz), and Android routes a recording to
     * the device the app prefers, as while it is connected (Robolectric's own recorder reports no route).
     */
    @Implements(AudioRecord::class)
    class TabletMicrophone {
        @RealObject private lateinit var record: AudioRecord
        private var sample = 0L

        @Implementation fun getRoutedDevice(): AudioDeviceInfo? = record.preferredDevice

        @Implementation fun native_start(syncEvent: Int, sessionId: Int) = AudioRecord.SUCCESS

        @Implementation fun native_setInputDevice(deviceId: Int) = true

        @Implementation fun native_read_in_byte_array(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            for (i in 0 until size / 2) {
                val value = (8000 * sin(2 * PI * 440 * sample++ / 48_000)).toInt()
                data[offset + 2 * i] = value.toByte()
                data[offset + 2 * i + 1] = (value shr 8).toByte()
            }
            if (isBlocking) Thread.sleep(size / 2 * 1000L / 48_000)
            return size
        }

        companion object {
            /** A quarter second of 16-bit samples, as Robolectric's recorder answers. */
            @JvmStatic @Implementation fun native_get_min_buff_size(sampleRate: Int, channels: Int, encoding: Int) =
                if (encoding == AudioFormat.ENCODING_PCM_16BIT) sampleRate / 4 * 2 else AudioRecord.ERROR_BAD_VALUE
        }
    }

    /**
     * A built-in camera as the app reads it: manual sensor control (ISO 100–3200, exposure time 0.1–100 ms), exposure
     * compensation −12..12 in steps of 1/6 EV, AE and AWB locks, a few white balance modes, manual focus down to 10 cm,
     * and a choice of anti-flicker, sharpening and noise reduction modes.
     */
    private fun builtInCamera(facing: Int) = ShadowCameraCharacteristics.newCameraCharacteristics().also { camera ->
        val info = Shadow.extract<ShadowCameraCharacteristics>(camera)
        info.set(CameraCharacteristics.LENS_FACING, facing)
        info.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR))
        info.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
            intArrayOf(CameraCharacteristics.CONTROL_AE_MODE_OFF, CameraCharacteristics.CONTROL_AE_MODE_ON))
        info.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true)
        info.set(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE, true)
        info.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
        info.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 100_000_000L))
        info.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
        info.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
        info.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AWB_MODE_AUTO,
            CameraCharacteristics.CONTROL_AWB_MODE_INCANDESCENT, CameraCharacteristics.CONTROL_AWB_MODE_FLUORESCENT,
            CameraCharacteristics.CONTROL_AWB_MODE_DAYLIGHT, CameraCharacteristics.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT))
        info.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraCharacteristics.CONTROL_AF_MODE_OFF,
            CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO))
        info.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
        info.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, intArrayOf(CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_OFF,
            CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_50HZ, CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_60HZ,
            CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_AUTO))
        info.set(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, intArrayOf(CameraCharacteristics.EDGE_MODE_OFF,
            CameraCharacteristics.EDGE_MODE_FAST, CameraCharacteristics.EDGE_MODE_HIGH_QUALITY))
        info.set(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, intArrayOf(CameraCharacteristics.NOISE_REDUCTION_MODE_OFF,
            CameraCharacteristics.NOISE_REDUCTION_MODE_FAST, CameraCharacteristics.NOISE_REDUCTION_MODE_HIGH_QUALITY))
    }

    /** The capture request keys that the tablet's cameras take (Robolectric's characteristics cannot list them). */
    @Implements(CameraCharacteristics::class)
    class TabletCameraInfo : ShadowCameraCharacteristics() {
        @Implementation fun getAvailableCaptureRequestKeys(): List<CaptureRequest.Key<*>> = listOf(CaptureRequest.CONTROL_MODE,
            CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.CONTROL_AE_MODE,
            CaptureRequest.CONTROL_AE_LOCK, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
            CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_LOCK, CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.SENSOR_SENSITIVITY, CaptureRequest.SENSOR_EXPOSURE_TIME, CaptureRequest.SENSOR_FRAME_DURATION,
            CaptureRequest.LENS_FOCUS_DISTANCE, CaptureRequest.EDGE_MODE, CaptureRequest.NOISE_REDUCTION_MODE)
    }

    /**
     * The tablet's capture session: a repeating request completes about once a frame on its handler, until another one
     * replaces it or the session closes (Robolectric's own session completes nothing).
     */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class TabletCaptureSession : ShadowCameraCaptureSessionImpl() {
        @RealObject private lateinit var session: CameraCaptureSession
        private var repeating: Runnable? = null
        private var handler: Handler? = null

        @Implementation
        override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            stopRepeating()
            val frame = (request[CaptureRequest.SENSOR_FRAME_DURATION] ?: 33_333_333L) / 1_000_000
            this.handler = handler!!
            // the next frame is due before this one is told, so a request set from the callback replaces it
            repeating = object : Runnable {
                override fun run() {
                    handler.postDelayed(this, frame)
                    callback?.onCaptureCompleted(session, request, result(request))
                }
            }.also { handler.postDelayed(it, frame) }
            return 1
        }

        @Implementation
        override fun close() { stopRepeating(); super.close() }

        private fun stopRepeating() = repeating?.let { handler?.removeCallbacks(it) }

        /** What the camera reports for [request]: what it asks, plain defaults where it asks nothing, AE and AWB settled. */
        private fun result(request: CaptureRequest) = TotalCaptureResult(CameraMetadataNative(), 0).also { result ->
            // the result takes its metadata over natively, which Robolectric's metadata cannot: it is filled in afterwards
            val metadata = ReflectionHelpers.getField<CameraMetadataNative>(result, "mResults")
            fun <T> report(key: CaptureResult.Key<T>, asked: CaptureRequest.Key<T>, default: T) = metadata.set(key, request[asked] ?: default)
            report(CaptureResult.SENSOR_SENSITIVITY, CaptureRequest.SENSOR_SENSITIVITY, 400)
            report(CaptureResult.SENSOR_EXPOSURE_TIME, CaptureRequest.SENSOR_EXPOSURE_TIME, 10_000_000L)
            report(CaptureResult.SENSOR_FRAME_DURATION, CaptureRequest.SENSOR_FRAME_DURATION, 33_333_333L)
            report(CaptureResult.LENS_FOCUS_DISTANCE, CaptureRequest.LENS_FOCUS_DISTANCE, 0f)
            report(CaptureResult.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE, CaptureResult.CONTROL_AWB_MODE_AUTO)
            report(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0)
            report(CaptureResult.CONTROL_AE_ANTIBANDING_MODE, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, CaptureResult.CONTROL_AE_ANTIBANDING_MODE_AUTO)
            report(CaptureResult.EDGE_MODE, CaptureRequest.EDGE_MODE, CaptureResult.EDGE_MODE_FAST)
            report(CaptureResult.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE, CaptureResult.NOISE_REDUCTION_MODE_FAST)
            metadata.set(CaptureResult.CONTROL_AE_STATE, if (request[CaptureRequest.CONTROL_AE_LOCK] == true)
                CaptureResult.CONTROL_AE_STATE_LOCKED else CaptureResult.CONTROL_AE_STATE_CONVERGED)
            metadata.set(CaptureResult.CONTROL_AWB_STATE, if (request[CaptureRequest.CONTROL_AWB_LOCK] == true)
                CaptureResult.CONTROL_AWB_STATE_LOCKED else CaptureResult.CONTROL_AWB_STATE_CONVERGED)
        }
    }

    /**
     * The tablet's media store, as far as the app uses it (LocalRecorder): entries with their name, MIME type, relative
     * path, pending flag and date added, in an in-memory table; each entry's file lies in [folder] at its relative path.
     */
    class Gallery : ContentProvider() {
        private lateinit var table: SQLiteDatabase

        override fun onCreate(): Boolean {
            table = SQLiteDatabase.create(null)
            table.execSQL("CREATE TABLE files (${MediaColumns._ID} INTEGER PRIMARY KEY, ${MediaColumns.DISPLAY_NAME} TEXT, " +
                "${MediaColumns.MIME_TYPE} TEXT, ${MediaColumns.RELATIVE_PATH} TEXT, ${MediaColumns.IS_PENDING} INTEGER, " +
                "${MediaColumns.DATE_ADDED} INTEGER)")
            return true
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, table.insert("files", null,
            ContentValues(values).apply { put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000) }))

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            table.query("files", projection, selection, args, null, null, order)

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
            table.update("files", values, "${MediaColumns._ID} = ?", arrayOf(uri.lastPathSegment))

        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
            file(uri)?.delete()
            return table.delete("files", "${MediaColumns._ID} = ?", arrayOf(uri.lastPathSegment))
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = file(uri) ?: throw FileNotFoundException("No gallery entry $uri")
            file.parentFile!!.mkdirs()
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        }

        override fun getType(uri: Uri): String? = null

        private fun file(uri: Uri): File? = table.query("files", arrayOf(MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME),
            "${MediaColumns._ID} = ?", arrayOf(uri.lastPathSegment), null, null, null)
            .use { if (it.moveToFirst()) File(folder, "${it.getString(0)}/${it.getString(1)}") else null }

        companion object {
            val folder = File("target/gallery")
        }
    }

    /** As when a UVC camera (with its microphone) is plugged in and the person allows the app to use it: each at a new address. */
    private fun plugUsbCamera() {
        val application = RuntimeEnvironment.getApplication()
        val usb = application.getSystemService(UsbManager::class.java)!!
        val device = uvcCamera(usb.deviceList.size + 2)
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        TabletAudio.plug(device)
        application.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        println("(USB camera plugged in at ${device.deviceName})")
    }

    /** Reads update APKs as Android does, which Robolectric cannot: its package parser, and the verified JAR signature. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class ArchiveReader : ShadowApplicationPackageManager() {
        @Implementation
        override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = runCatching {
            val archive = File(archiveFilePath)
            val signers = JarFile(archive, true).use { jar ->
                // a JAR entry's signers are known, and its digest checked, once it is read to its end
                for (entry in jar.entries()) jar.getInputStream(entry).use { it.readBytes() }
                jar.getJarEntry("AndroidManifest.xml").certificates.orEmpty().toList()
            }
            val parsed = ShadowPackageParser.callParsePackage(archive.toPath())
            PackageParser.generatePackageInfo(parsed, null, 0, 0L, 0L, null, FrameworkPackageUserState.DEFAULT)
                .apply { signingInfo = signingInfo(signers) }
        }.getOrNull()
    }

    /** Acts on the next input line, or lets the app run a moment; false after `quit`. */
    private fun step(): Boolean {
        val line = input.poll(50, TimeUnit.MILLISECONDS)
        if (line == null) {
            run(0.0)
            // the screen changed by itself (a reply, a timer): show it again, at most once a second
            if (System.nanoTime() - shownAt > 1e9) { shownAt = System.nanoTime(); if (screen() != shown) show() }
            return true
        }
        if (line == EOF) println("(end of input; the app keeps running)")
        if (line == EOF || line.isBlank()) return true
        println("> $line")
        if (!act(line.trim())) return false
        run(0.5)
        show()
        return true
    }

    /** Lets the main looper follow real time for the given seconds (0: one step). */
    private fun run(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        if (clock == 0L) clock = System.nanoTime()
        do {
            Thread.sleep(20)
            val now = System.nanoTime()
            val ms = (now - clock) / 1_000_000
            ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
            clock += ms * 1_000_000
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { println("(starts $it)") }
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let(::startService)
            shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService?.let { services.remove(it.component!!.className)?.destroy() }
            showSurfaces()
            if (ShadowToast.shownToastCount() > toasts) println("(toast: ${ShadowToast.getTextOfLatestToast()})")
            toasts = ShadowToast.shownToastCount()
        } while (now < end)
    }

    /** As Android does: the first start creates the service, every start hands it the intent, a stop destroys it. */
    private fun startService(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Service>
        services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
    }

    /**
     * As the display does: a texture view that shows without a surface gets one (the view gives it up when it leaves the
     * window), and hears of each frame posted on it (Robolectric draws nothing).
     */
    private fun showSurfaces() = visible().filterIsInstance<TextureView>().filter { it.surfaceTexture == null }
        .forEach { view ->
            val texture = SurfaceTexture(0)
            view.setSurfaceTexture(texture)
            texture.setOnFrameAvailableListener { view.surfaceTextureListener?.onSurfaceTextureUpdated(it) }
            view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, maxOf(view.width, 1), maxOf(view.height, 1))
        }

    private fun act(line: String): Boolean {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "tap" -> tap(rest)
            "type" -> type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
            @Suppress("DEPRECATION")
            "back" -> dialogs().lastOrNull()?.onBackPressed() ?: activity.onBackPressed()
            "slide" -> slide(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim())
            "usb" -> plugUsbCamera()
            "wait" -> run(rest.toDoubleOrNull() ?: 1.0)
            "show" -> Unit
            // as when the person closes the app and opens it again
            "restart" -> { controller.pause().stop().destroy(); launch() }
            // as when the app fails on its main thread
            "crash" -> throw IllegalStateException("crash asked for at the launcher")
            "quit" -> return false
            else -> println("! commands: tap <text>, type <hint or label> = <text or choice>, slide <label> = <value>, usb, back, wait <seconds>, show, restart, crash, quit")
        }
        return true
    }

    private fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The views a person can see: the top dialog's if one shows, else the activity's. */
    private fun visible(): List<View> =
        flatten(dialogs().lastOrNull()?.window?.decorView ?: activity.window.decorView).filter { it.isShown }

    private fun flatten(view: View): List<View> =
        listOf(view) + if (view is ViewGroup && view !is Spinner) (0 until view.childCount).flatMap { flatten(view.getChildAt(it)) } else emptyList()

    private fun label(view: View): String =
        ((view as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: view.contentDescription?.toString().orEmpty()).trim()

    private fun tap(text: String) {
        val views = visible()
        val exact = views.firstOrNull { label(it).equals(text, true) }
        // a spinner's choice comes before a text that only contains the words
        if (exact == null) views.filterIsInstance<Spinner>().forEach { spinner ->
            val adapter = spinner.adapter ?: return@forEach
            val index = (0 until adapter.count).firstOrNull { adapter.getItem(it).toString().equals(text, true) }
            if (index != null) return spinner.setSelection(index)
        }
        val target = exact ?: views.firstOrNull { label(it).contains(text, true) } ?: return println("! nothing shows \"$text\"")
        var view: View = target
        while (!view.isClickable && view.parent is View && view.parent !is AdapterView<*>) view = view.parent as View
        val list = view.parent as? AdapterView<*>
        if (list != null) list.performItemClick(view, list.indexOfChild(view) + list.firstVisiblePosition, 0) else view.performClick()
    }

    private fun type(name: String, text: String) {
        val views = visible()
        val at = views.indexOfFirst { (it as? EditText)?.hint?.toString().equals(name, true) }
            .takeIf { it >= 0 } ?: views.indexOfFirst { it !is EditText && label(it).equals(name, true) }
        val field = views.drop(maxOf(at, 0)).firstOrNull { it is EditText || it is Spinner }
        if (at < 0 || field == null) return println("! no field \"$name\"")
        // a spinner after the label: its choice
        if (field is Spinner) {
            val index = (0 until field.count).firstOrNull { field.getItemAtPosition(it).toString().equals(text, true) }
            return if (index == null) println("! \"$name\" offers no \"$text\"") else field.setSelection(index)
        }
        field as EditText
        field.requestFocus()
        field.setText(text)
    }

    /** Moves the slider with that description, or the first one after that label, as a finger does. */
    private fun slide(name: String, value: String) {
        val views = visible()
        val at = views.indexOfFirst { label(it).equals(name, true) }
        val bar = views.drop(maxOf(at, 0)).firstOrNull { it is SeekBar } as SeekBar?
        if (at < 0 || bar == null || value.toIntOrNull() == null) return println("! no slider \"$name\" (slide <label> = <number>)")
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener?.onStartTrackingTouch(bar)
        bar.progress = value.toInt()
        listener?.onProgressChanged(bar, bar.progress, true)
        listener?.onStopTrackingTouch(bar)
    }

    private fun show() {
        shown = screen()
        shownAt = System.nanoTime()
        print(shown)
    }

    private fun screen(): String = "--- ${activity.javaClass.simpleName}\n" + dump(activity.window.decorView).joinToString("") { "$it\n" } +
        dialogs().joinToString("") { dialog -> "--- dialog\n" + dump(dialog.window!!.decorView).joinToString("") { "  $it\n" } }

    /** One line per view that shows something; a layout with several such children indents them. */
    private fun dump(view: View): List<String> {
        if (!view.isShown) return emptyList()
        val own = listOfNotNull(describe(view))
        if (view !is ViewGroup || view is Spinner) return own
        val parts = (0 until view.childCount).map { dump(view.getChildAt(it)) }.filter { it.isNotEmpty() }
        return own + parts.flatten().map { if (parts.size > 1) "  $it" else it }
    }

    private fun describe(view: View): String? {
        val off = if (view.isEnabled) "" else " (disabled)"
        return when (view) {
            is EditText -> {
                val shown = if (view.transformationMethod is PasswordTransformationMethod) "•".repeat(view.length()) else view.text
                "field \"${view.hint ?: ""}\": $shown$off" + (view.error?.let { " (error: $it)" } ?: "")
            }
            is CompoundButton -> "[${if (view.isChecked) "x" else " "}] ${view.text}$off"
            is TextView -> label(view).takeIf { it.isNotEmpty() }?.let { if (view.isClickable) "[$it]$off" else it }
            is Spinner -> {
                val items = view.adapter?.let { a -> (0 until a.count).joinToString(" | ") { a.getItem(it).toString() } }
                "spinner: ${view.selectedItem} ($items)$off"
            }
            is SeekBar -> "slider ${view.progress}/${view.max}$off"
            is ProgressBar -> if (view.isIndeterminate) "(busy)" else "progress ${view.progress}/${view.max}"
            is WebView -> "web page ${view.url}"
            is ImageView -> view.contentDescription?.let { if (view.isClickable) "[$it]$off" else "image: $it" }
            else -> view.contentDescription?.takeIf { view.isClickable }?.let { "[$it]$off" }
        }
    }

    companion object {
        /** A UVC camera as the tablet sees it at /dev/bus/usb/001/<number>; each number its own camera. */
        fun uvcCamera(number: Int): UsbDevice {
            val video = UsbConfiguration(1, "video", 0, 0).apply {
                setInterfaces(arrayOf(UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 1, 0)))
            }
            return UsbDevice.Builder("/dev/bus/usb/001/%03d".format(number), 0x1234, 0x5678 + number, 0xEF, 2, 1, "Maker",
                "Camera $number", "1.0", arrayOf(video), "$number", false, false, false, false, true).build(IUsbSerialReader.Default())
        }

        fun signingInfo(certificates: List<Certificate>): SigningInfo = Shadow.newInstanceOf(SigningInfo::class.java)
            .also { info -> shadowOf(info).setSignatures(certificates.map { Signature(it.encoded) }.toTypedArray()) }
    }
}
