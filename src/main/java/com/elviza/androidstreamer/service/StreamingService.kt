/*
 * Keeps a foreground service that owns at most one StreamController, built from the stored
 * AppConfiguration and kept in step with remote settings. onStartCommand puts the service in the
 * foreground, loads the stored configuration and passes it to stream. A single-thread scheduler
 * polls remote settings and sends any applied configuration down the same stream path. The
 * configuration and controller fields are shared by the main thread and the sync worker, and every
 * access to them holds the service's monitor. Controller state changes refresh the notification
 * and are published through StreamingStateBridge.
 */
package com.elviza.androidstreamer.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.widget.Toast
import com.elviza.androidstreamer.AppText
import com.elviza.androidstreamer.R
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.config.AppConfigurationStore
import com.elviza.androidstreamer.config.RemoteSettingsCodec
import com.elviza.androidstreamer.diagnostics.ProcessExitDiagnostics
import com.elviza.androidstreamer.diagnostics.StreamingDiagnostics
import com.elviza.androidstreamer.streaming.ForegroundServiceUnavailableException
import com.elviza.androidstreamer.streaming.OverlayAssets
import com.elviza.androidstreamer.streaming.RootEncoderStreamingEngine
import com.elviza.androidstreamer.streaming.StreamCommand
import com.elviza.androidstreamer.streaming.StreamController
import com.elviza.androidstreamer.streaming.StreamerState
import com.elviza.androidstreamer.streaming.StreamingEngine
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Streams the table on the platform's command: one StreamController for the stored configuration, in the
 * foreground with a notification that shows its state. Every start command reloads the configuration (the
 * activity starts it again after a save); an unchanged configuration keeps the running controller.
 */
class StreamingService : Service() {
    /**
     * One thread, so sync exchanges never overlap. It is shut down in onDestroy, and stream checks
     * for that to refuse late starts.
     */
    private val syncWorker = Executors.newSingleThreadScheduledExecutor()
    private var configuration: AppConfiguration? = null
    private var controller: StreamController? = null
    /**
     * Written by stateChanged and read by notification() for the title.
     */
    @Volatile private var state = StreamerState.READY
    /**
     * Holds the last foreground types Android accepted. Starts at BASE_TYPES, and onStartCommand
     * reuses it so a repeated start keeps any camera or microphone types already granted.
     */
    @Volatile private var foregroundTypes = BASE_TYPES

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The process may start with the service.
        AppText.install(this)
        StreamingDiagnostics.initialize(this)
        ProcessExitDiagnostics.initialize(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications().createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.stream_notification_channel), NotificationManager.IMPORTANCE_LOW)
                    .apply { description = getString(R.string.stream_notification_description) },
            )
        }
        // The first run is after 1 second, then 30 seconds after each run ends. Only the
        // configuration snapshot is taken under the lock, so the network exchange never blocks
        // stream or onDestroy.
        syncWorker.scheduleWithFixedDelay({
            val current = synchronized(this) { configuration }
            // runCatching matters here: an exception escaping a scheduled task would cancel all
            // its later runs. It stays null until the first start command and again after
            // onDestroy, so no sync happens then.
            if (current != null) runCatching { syncSettings(this, current)?.let(::stream) }
        }, 1L, SYNC_SECONDS, TimeUnit.SECONDS)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // This must come before any slower work, because a service started with
            // startForegroundService has to call startForeground promptly.
            foreground(foregroundTypes)
        } catch (refused: ForegroundServiceUnavailableException) {
            Toast.makeText(this, R.string.toast_camera_service_failed, Toast.LENGTH_LONG).show()
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating a service it just refused.
            return START_NOT_STICKY
        }
        // Without a stored configuration there is nothing to stream, so the service stops itself.
        val stored = AppConfigurationStore(this).load() ?: run { stopSelf(); return START_NOT_STICKY }
        stream(stored)
        // START_STICKY lets the system restart the service with a null intent, which is harmless
        // because the intent is never read.
        return START_STICKY
    }

    override fun onDestroy() {
        syncWorker.shutdownNow()
        // Holding the lock means an in-flight stream call either finishes first, so its controller
        // is stopped here, or runs after and sees the shut-down worker.
        synchronized(this) {
            controller?.stop()
            controller = null
            configuration = null
        }
        StreamingStateBridge.publish(this, StreamerState.STOPPED)
        super.onDestroy()
    }

    /** Runs a new controller for [next] unless it equals the running configuration. */
    private fun stream(next: AppConfiguration) = synchronized(this) {
        // After onDestroy (the sync worker is shut down then) no controller starts.
        if (next == configuration || syncWorker.isShutdown) return@synchronized
        // The old controller stops before the replacement is built. configuration is set first, so
        // a repeat of the same value is skipped.
        controller?.stop()
        configuration = next
        val engine = RootEncoderStreamingEngine(this, next)
        // Before the engine opens the camera (and microphone), the service asks Android for those foreground types.
        controller = StreamController(this, next, ::stateChanged, object : StreamingEngine by engine {
            override fun start(command: StreamCommand, overlays: OverlayAssets) {
                // If Android refuses, this throws ForegroundServiceUnavailableException and
                // engine.start is not reached.
                foreground(streamTypes(next, command))
                engine.start(command, overlays)
            }
        }).also { it.start() }
    }

    private fun stateChanged(next: StreamerState) {
        state = next
        StreamingStateBridge.publish(this, next)
        // Reposting under the same ID replaces the existing notification with the new state label.
        notifications().notify(NOTIFICATION_ID, notification())
    }

    /**
     * Example: on R or later, with audio enabled, audio requested and RECORD_AUDIO granted, the
     * result is DATA_SYNC|CAMERA|MICROPHONE. Without the permission it is DATA_SYNC|CAMERA, and
     * below R it is DATA_SYNC only.
     */
    private fun streamTypes(configuration: AppConfiguration, command: StreamCommand): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return BASE_TYPES
        val microphone = configuration.audioEnabled && command.audioRequested &&
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        return BASE_TYPES or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
            (if (microphone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
    }

    /** Android refuses a foreground start with ForegroundServiceStartNotAllowedException (an IllegalStateException) or a SecurityException. */
    private fun foreground(types: Int) {
        try {
            // The overload that takes types exists only from Q.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification(), types)
            else startForeground(NOTIFICATION_ID, notification())
            // This is recorded only after Android accepts the types.
            foregroundTypes = types
        } catch (refused: SecurityException) {
            throw ForegroundServiceUnavailableException("Android refused the foreground service: ${refused.message}")
        } catch (refused: IllegalStateException) {
            throw ForegroundServiceUnavailableException("Android refused the foreground service: ${refused.message}")
        }
    }

    @Suppress("DEPRECATION")
    private fun notification(): Notification =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else Notification.Builder(this))
            .setSmallIcon(R.drawable.ic_stream_notification)
            .setContentTitle(getString(R.string.streaming_status_format, state.label))
            .setContentText(getString(R.string.svc_background_text))
            .setOngoing(true)
            .build()

    /**
     * The !! assumes the platform always supplies a NotificationManager.
     */
    private fun notifications() = getSystemService(NotificationManager::class.java)!!

    companion object {
        private const val CHANNEL = "streaming"
        private const val NOTIFICATION_ID = 1
        private const val SYNC_SECONDS = 30L
        private const val BASE_TYPES = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC

        /** Starts the service, or hands it the stored configuration again when it runs. */
        fun start(context: Context) {
            val intent = Intent(context, StreamingService::class.java)
            // If the service is already running, this delivers another onStartCommand to the same
            // instance, which reloads the configuration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
        }

        /**
         * One remote settings exchange: a newer revision is applied on top of [configuration], saved and
         * acknowledged; gives the applied configuration, or null when there is nothing to apply.
         */
        fun syncSettings(context: Context, configuration: AppConfiguration): AppConfiguration? {
            val sync = RemoteSettingsSync(context)
            // A null result means there is no newer revision to apply.
            val pending = sync.exchange(configuration) ?: return null
            val applied = RemoteSettingsCodec.apply(configuration, pending.settings)
            // The configuration is saved before the acknowledgement, so if saving throws, the
            // revision is not marked applied.
            AppConfigurationStore(context).save(applied.configuration)
            sync.markApplied(applied.configuration, pending.revision, applied.note)
            return applied.configuration
        }
    }
}
