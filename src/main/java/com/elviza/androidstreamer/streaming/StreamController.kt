/*
 * Runs a live stream from server commands and keeps its score, logo and camera scene overlays
 * current. A 15-second poll starts, keeps, restarts or stops the engine. A 2-second health check
 * turns engine status into published states and schedules retries. A 1-second worker fetches the
 * score, logo and scene, and a 100 ms worker draws the local score natively. Workers share state
 * under lifecycleLock but make network calls outside it, then compare assetGeneration so results
 * from a stopped or replaced stream are dropped.
 */
package com.elviza.androidstreamer.streaming

import android.content.Context
import android.os.SystemClock
import com.elviza.androidstreamer.config.AppConfiguration
import com.elviza.androidstreamer.diagnostics.StreamingDiagnostics
import com.elviza.androidstreamer.overlay.LocalScoreBus
import com.elviza.androidstreamer.overlay.ScoreSnapshot
import com.elviza.androidstreamer.overlay.mergeLocalScore
import org.json.JSONException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * The engine, API and clock have defaults that callers may replace; clockMs is the time base for
 * every deadline and timestamp compared below.
 */
class StreamController(
    context: Context,
    private val configuration: AppConfiguration,
    private val onStateChanged: (StreamerState) -> Unit,
    private val engine: StreamingEngine = RootEncoderStreamingEngine(context, configuration),
    private val api: StreamingApi = ElvizaStreamingApi(configuration),
    private val clockMs: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Each worker is a single thread, so its own tasks never overlap, but the four workers run
    // concurrently with each other.
    private val commandWorker = Executors.newSingleThreadScheduledExecutor()
    private val imageWorker = Executors.newSingleThreadScheduledExecutor()
    private val healthWorker = Executors.newSingleThreadScheduledExecutor()
    private val scoreWorker = Executors.newSingleThreadScheduledExecutor()
    // Guards the stream state below; synchronized is reentrant, so ensureLiveStream may call
    // checkHealth while poll already holds it.
    private val lifecycleLock = Any()
    // Read by the image worker outside the lifecycle lock.
    @Volatile private var nativeUnavailableUntil = 0L
    // Volatile because poll and checkScore read it before taking the lock.
    @Volatile private var running = false
    // Non-null while the server wants a stream, including while a retry is pending and the engine
    // is stopped.
    private var activeCommand: StreamCommand? = null
    // Revision of the last applied score PNG; null makes the next check download the image.
    private var lastScoreRevision: String? = null
    // Last score snapshot received from the server.
    private var serverScore: ScoreSnapshot? = null
    // The snapshot to draw: the server snapshot, merged with the local score unless that local
    // value is suppressed.
    private var effectiveScore: ScoreSnapshot? = null
    // Snapshot currently handed to the engine for native drawing; null while the server PNG is
    // used.
    private var nativeOverlay: ScoreSnapshot? = null
    // Key of the last native render, used to skip identical redraws.
    private var nativeRenderKey: String? = null
    // Earliest time for the next score check; zero forces the next check to run at once.
    private var nextScoreCheckAt = 0L
    // While true, the overlays ask the engine to blank the score, e.g. while local and server
    // scores belong to different matches.
    private var clearScore = false
    // (matchId, native) of the last local snapshot seen; a change forces an immediate score check.
    private var localIdentity: Pair<Long, Boolean>? = null
    // receivedAt of the local snapshot last merged by renderLocalScore; checkScore compares the
    // current time against it.
    private var lastLocalAppliedAt = 0L
    // Local score key that a snapshot from the server has confirmed.
    private var acknowledgedLocalKey: String? = null
    // Acknowledged local key that the server later stopped reporting; while set, the server value
    // is drawn instead of the merge.
    private var suppressedLocalKey: String? = null
    // Start of the timed engine startup; zero means no startup is being timed.
    private var streamStartupStartedAt = 0L
    // Failures since the last healthy stream; selects the backoff step.
    private var consecutiveFailures = 0
    private var retryNotBefore = 0L
    // Stream key whose retry is pending; other keys bypass the backoff.
    private var failedStreamKey: String? = null
    // Counters reported only in the overlay metric line.
    private var nativeRenders = 0L
    private var snapshotRequests = 0L
    private var pngRequests = 0L
    // Last description passed to describeOverlay, so repeats are not logged.
    private var overlaySource = ""
    // Earliest time for the next logo download attempt.
    private var nextLogoAt = 0L
    // When the server last delivered a score panel.
    private var panelReceivedAt = 0L
    // Last published state; also what poll reports to the server.
    private var lastState: StreamerState? = null
    // Incremented on every stream change and on stop; background work captures it and discards
    // results once it differs.
    private var assetGeneration = 0L
    // Server score image and logo image bytes handed to the engine through overlays.
    private var score: ByteArray? = null
    private var logo: ByteArray? = null
    // The platform's last camera scene with its number; a new number or scene is handed to the engine.
    private var lastScene: Pair<Int, CameraScene>? = null

    // Calling it again while running does nothing. running is set before publish because publish
    // ignores states while not running.
    fun start() {
        synchronized(lifecycleLock) {
            if (running) return
            running = true
            publish(StreamerState.READY)
            // The first command poll runs immediately, then every 15 seconds.
            commandWorker.scheduleWithFixedDelay(::poll, 0L, 15L, TimeUnit.SECONDS)
            // Score checks, logo retries and the camera scene poll share the one-second worker; score checks
            // additionally follow their own nextScoreCheckAt schedule.
            imageWorker.scheduleWithFixedDelay({
                // An exception escaping a fixed-delay task would cancel its schedule, so each job
                // is wrapped separately and one failure never stops the other two.
                runCatching { checkScore() }
                runCatching { loadMissingLogo() }
                runCatching { pollScene() }
            }, 1L, 1L, TimeUnit.SECONDS)
            // Local score rendering is an in-memory merge/diff, run every 100 ms.
            scoreWorker.scheduleWithFixedDelay(::renderLocalScore, 0L, 100L, TimeUnit.MILLISECONDS)
            // The first health check runs two seconds after start.
            healthWorker.scheduleWithFixedDelay(::checkHealth, 2L, 2L, TimeUnit.SECONDS)
        }
    }

    // The generation bump makes in-flight downloads discard their results; shutdownNow interrupts
    // running tasks. No STOPPED state is published because publish ignores states once running is
    // false.
    fun stop() {
        synchronized(lifecycleLock) {
            running = false
            assetGeneration++
            activeCommand = null
            commandWorker.shutdownNow()
            imageWorker.shutdownNow()
            healthWorker.shutdownNow()
            scoreWorker.shutdownNow()
            engine.release()
        }
    }

    // The command request runs outside the lock. If it fails, NETWORK_ERROR is published only when
    // no stream is starting or live, so a working stream keeps its state.
    private fun poll() {
        if (!running) return
        val command = try {
            api.streamCommand()
        } catch (_: Exception) {
            synchronized(lifecycleLock) {
                if (running && !engine.isStreaming && !engine.isStarting) {
                    publish(StreamerState.NETWORK_ERROR)
                }
            }
            return
        }
        synchronized(lifecycleLock) {
            if (!running) return
            try {
                when {
                    command.isStop -> stopLiveStream()
                    // stopLiveStream publishes STOPPED, then READY; a later ordinary command
                    // starts a fresh stream.
                    command.isRestart || command.isReboot -> {
                        stopLiveStream()
                        publish(StreamerState.READY)
                    }
                    else -> ensureLiveStream(command)
                }
            } catch (missingAudio: AudioInputUnavailableException) {
                // Every startup failure stops the engine and schedules a graduated retry;
                // activeCommand is already set, so scheduleRetry records its stream key.
                engine.stop()
                StreamingDiagnostics.event("Audio", missingAudio.message ?: "Microphone unavailable")
                scheduleRetry(graduatedBackoff = true)
                publish(StreamerState.AUDIO_ERROR)
            } catch (missingService: ForegroundServiceUnavailableException) {
                engine.stop()
                StreamingDiagnostics.event("Service", missingService.message ?: "Camera service refused")
                scheduleRetry(graduatedBackoff = true)
                publish(StreamerState.CAMERA_ERROR)
            } catch (error: Exception) {
                engine.stop()
                StreamingDiagnostics.event("Stream", "Startup failed: ${error.message}")
                scheduleRetry(graduatedBackoff = true)
                publish(StreamerState.CAMERA_ERROR)
            } catch (error: LinkageError) {
                engine.stop()
                StreamingDiagnostics.event("USB", "Native library unavailable: ${error.javaClass.simpleName}")
                scheduleRetry(graduatedBackoff = true)
                publish(StreamerState.CAMERA_ERROR)
            }
        }
        // No network work while holding the lifecycle lock.
        val reportedState = synchronized(lifecycleLock) { if (running) lastState else null }
        reportedState?.let { runCatching { api.reportStatus(it.serverValue) } }
    }

    // Acts only while a stream is wanted. While a retry is pending the engine is neither streaming
    // nor starting, so the method returns and the error state stays published.
    private fun checkHealth() {
        synchronized(lifecycleLock) {
            if (!running || activeCommand == null) return
            val failure = engine.failureState
            if (failure != null) {
                // Failures needing the operator's attention pause retries for thirty minutes
                // instead of stepping through the graduated backoff.
                val needsAttention = engine.failureNeedsAttention
                engine.stop()
                streamStartupStartedAt = 0L
                scheduleRetry(graduatedBackoff = !needsAttention)
                publish(failure)
                return
            }
            if (engine.isStreaming) {
                // A healthy stream clears all retry bookkeeping, so the next failure starts again
                // at the first backoff step.
                streamStartupStartedAt = 0L
                consecutiveFailures = 0
                retryNotBefore = 0L
                failedStreamKey = null
                publish(if (engine.audioFallback) StreamerState.STREAMING_NO_AUDIO else StreamerState.STREAMING)
                return
            }
            if (!engine.isStarting) return
            val now = clockMs()
            // Starts timing an engine that is starting but was not yet timed.
            if (streamStartupStartedAt == 0L) streamStartupStartedAt = now
            // With 150 seconds allowed and checks every two seconds, a stuck startup is abandoned
            // at most about two seconds after the limit.
            if (now - streamStartupStartedAt >= STARTUP_TIMEOUT_MS) {
                engine.stop()
                streamStartupStartedAt = 0L
                scheduleRetry(graduatedBackoff = true)
                StreamingDiagnostics.event("Stream", "Startup timed out after camera/encoder/connection checks")
                publish(StreamerState.CAMERA_ERROR)
            } else {
                publish(StreamerState.STARTING)
            }
        }
    }

    // Attention failures also increment the counter, so a later ordinary failure picks a later
    // step.
    private fun scheduleRetry(graduatedBackoff: Boolean) {
        consecutiveFailures++
        failedStreamKey = activeCommand?.streamKey
        val delay = if (graduatedBackoff) {
            // The index is capped at the last entry. Failures 1, 2, 3 wait 0, 15 and 30 seconds;
            // the fourth and later wait 60 seconds.
            RETRY_BACKOFF_MS[min(consecutiveFailures, RETRY_BACKOFF_MS.size) - 1]
        } else {
            ATTENTION_RETRY_MS
        }
        retryNotBefore = clockMs() + delay
        // A zero delay, the first failure, retries at the next poll without a log entry.
        if (delay > 0) {
            StreamingDiagnostics.event(
                "Stream",
                if (graduatedBackoff) {
                    "Next automatic restart in ${delay / 1_000L} seconds (failure $consecutiveFailures in a row)"
                } else {
                    "Automatic retries paused for ${delay / 60_000L} minutes; fix the camera login/certificate in Settings (saving restarts immediately)"
                },
            )
        }
    }

    // Restarts the engine only when the stream key, height or audio request changes, or when the
    // engine is no longer active.
    private fun ensureLiveStream(command: StreamCommand) {
        val current = activeCommand
        if (
            current?.streamKey == command.streamKey &&
            current.height == command.height &&
            current.audioRequested == command.audioRequested &&
            (engine.isStreaming || engine.isStarting)
        ) {
            // Preserve the live generation; updating its coordinates avoids a disruptive restart.
            activeCommand = command
            checkHealth()
            return
        }
        // While a retry for the failed stream key is pending, only track the command.
        if (command.streamKey == failedStreamKey && clockMs() < retryNotBefore) {
            activeCommand = command
            return
        }
        // A full restart clears all per-stream score and logo state and bumps the generation, but
        // keeps the failure counters so the backoff keeps rising across restarts.
        engine.stop()
        activeCommand = command
        assetGeneration++
        val generation = assetGeneration
        lastScoreRevision = null
        serverScore = null
        effectiveScore = null
        nativeOverlay = null
        nativeRenderKey = null
        nextScoreCheckAt = 0L
        clearScore = false
        localIdentity = null
        lastLocalAppliedAt = 0L
        acknowledgedLocalKey = null
        suppressedLocalKey = null
        nextLogoAt = 0L
        score = null
        logo = null
        // Timing starts here, so checkHealth measures the startup timeout from the engine start.
        streamStartupStartedAt = clockMs()
        publish(StreamerState.STARTING)
        // score and logo were just cleared, so the engine starts without score or logo images.
        engine.start(command, overlays(command))
        // Runs on the image worker so it never overlaps the periodic score, logo and scene jobs.
        imageWorker.execute { loadInitialAssets(command, generation) }
    }

    // nextScoreCheckAt was reset, so the score check runs immediately; the logo is fetched only if
    // the stream is still the same one afterwards.
    private fun loadInitialAssets(command: StreamCommand, generation: Long) {
        if (!isCurrent(generation)) return
        checkScore()
        if (isCurrent(generation)) loadMissingLogo()
    }

    private fun loadMissingLogo() {
        val generation: Long
        synchronized(lifecycleLock) {
            if (!running || activeCommand == null || logo != null) return
            if (clockMs() < nextLogoAt) return
            // The next attempt time is reserved before the download, so a failed or empty download
            // is retried after 15 seconds.
            nextLogoAt = clockMs() + BUSY_RPC_BACKOFF_MS
            generation = assetGeneration
        }
        val loadedLogo = runCatching { api.logoPng() }.getOrNull()
        // A failed, null or empty download leaves logo null so a later tick tries again.
        if (loadedLogo?.isEmpty() != false) return
        synchronized(lifecycleLock) {
            if (!running || assetGeneration != generation) return
            logo = loadedLogo
            activeCommand?.let { engine.updateOverlays(overlays(it)) }
        }
    }

    // Polls only while the engine is starting or streaming; the request runs outside the lock. Its
    // exceptions reach the worker's runCatching.
    private fun pollScene() {
        synchronized(lifecycleLock) {
            if (!running || activeCommand == null || !(engine.isStarting || engine.isStreaming)) return
        }
        val scene = api.cameraScene(CameraSceneStatus.showing) ?: return
        synchronized(lifecycleLock) {
            // The engine is told only when the number or the scene differs from the last one
            // handed over.
            if (!running || scene == lastScene) return
            lastScene = scene
            engine.selectScene(scene.second)
        }
    }

    // Throttled by nextScoreCheckAt. It first tries the snapshot for native drawing and merges in
    // the local score; if no native score ends up drawn, it compares the server revision and
    // downloads the PNG only on change.
    private fun checkScore() {
        val now = clockMs()
        val generation: Long
        val command: StreamCommand
        val lastRevision: String?
        synchronized(lifecycleLock) {
            if (!running) return
            command = activeCommand ?: return
            // Probe the lightweight score snapshot first; the full PNG is only
            // downloaded when the score revision changes.
            if (now < nextScoreCheckAt) return
            // The interval is held between 1 and 30 seconds: a setting of 0 checks every second,
            // one of 120 every 30 seconds.
            nextScoreCheckAt = now + configuration.checkRefreshSeconds.coerceIn(1, 30) * 1_000L
            generation = assetGeneration
            // Captured under the lock so the revision comparison below uses the value from this
            // check's start.
            lastRevision = lastScoreRevision
        }

        // A failed snapshot or renderer sets nativeUnavailableUntil, which pauses this path for a
        // minute.
        if (configuration.localScoreEnabled && now >= nativeUnavailableUntil) {
            snapshotRequests++
            val outcome = runCatching { api.scoreSnapshot() }
            val result = outcome.getOrNull()
            synchronized(lifecycleLock) {
                if (!running || assetGeneration != generation) return
                if (result != null) {
                    val previous = serverScore
                    // A new match invalidates the acknowledgement and suppression from the
                    // previous one.
                    if (previous?.matchId != result.matchId) {
                        acknowledgedLocalKey = null
                        suppressedLocalKey = null
                    }
                    serverScore = result
                    // current is the merge cache with an expiry; latest is the raw cache with its
                    // pending flag.
                    val local = LocalScoreBus.current(configuration.platform, configuration.tableId, clockMs())
                    val rawLocal = LocalScoreBus.latest(configuration.platform, configuration.tableId)
                    val matchingLocal = rawLocal?.snapshot?.matchId == result.matchId
                    val localKey = rawLocal?.snapshot?.state?.scoreValueKey()
                    val serverKey = result.state?.scoreValueKey()
                    // Only the raw /latest cache proves that the browser still exists.
                    // The short-lived merge cache keeps its server fallback after TTL.
                    if (result.panel != null) panelReceivedAt = now
                    // A matching server key acknowledges the local score; an acknowledged
                    // key that the server no longer reports is suppressed as a correction.
                    if (result.panel == null && result.native && matchingLocal && localKey != null) {
                        // E.g. local key A matches the server's A, so A is acknowledged. If the
                        // server later reports B while local still shows A and is no longer
                        // pending, A is suppressed and the server value wins.
                        when {
                            localKey == serverKey -> {
                                acknowledgedLocalKey = localKey
                                suppressedLocalKey = null
                            }
                            rawLocal?.pending == false && localKey == acknowledgedLocalKey ->
                                suppressedLocalKey = localKey
                        }
                    }
                    // Never let the fallback overwrite a newer local projection
                    // that the renderer has not confirmed yet.
                    if (
                        result.panel != null || !result.native || !matchingLocal ||
                        now >= lastLocalAppliedAt &&
                        (rawLocal?.pending != true || localKey == serverKey && effectiveScore == null)
                    ) {
                        effectiveScore = if (localKey != null && localKey == suppressedLocalKey) {
                            result
                        } else {
                            mergeLocalScore(result, local?.snapshot)
                        }
                    }
                    // The local score is for a different match than the server, so nothing is
                    // drawn and the server is asked again after one second.
                    if (
                        result.panel == null &&
                        local != null &&
                        local.snapshot.matchId > 0 &&
                        local.snapshot.matchId != result.matchId
                    ) {
                        effectiveScore = null
                        nextScoreCheckAt = now + 1_000L
                        return
                    }
                    // A native score is drawn, so the PNG download is skipped.
                    if (effectiveScore?.native == true) {
                        // While the local native score belongs to this match, the
                        // server only needs to be checked slowly.
                        if (
                            result.panel == null &&
                            local?.snapshot?.matchId == result.matchId &&
                            local.snapshot.native
                        ) {
                            nextScoreCheckAt = now + 30_000L
                        }
                        return
                    }
                } else {
                    // A failed snapshot pauses snapshot probing for one minute.
                    nativeUnavailableUntil = now + 60_000L
                    // Structurally invalid snapshots must not leave an old score behind.
                    if (
                        outcome.exceptionOrNull() is IllegalArgumentException ||
                        outcome.exceptionOrNull() is JSONException
                    ) {
                        effectiveScore = null
                        serverScore = null
                    }
                    // Other errors keep any native score still drawn and skip the PNG.
                    if (effectiveScore?.native == true) {
                        return
                    }
                }
            }
        } else {
            // While snapshot probing is paused, the PNG path is skipped only if a native score is
            // still being drawn.
            synchronized(lifecycleLock) {
                if (configuration.localScoreEnabled && now < nativeUnavailableUntil &&
                    effectiveScore?.native == true
                ) return
            }
        }

        // Any failure here is ignored; the next attempt follows nextScoreCheckAt.
        try {
            val revision = api.scoreRevision()
            // Leaving native drawing or clearing always downloads the PNG, even if the revision is
            // unchanged.
            val forceFullPng = synchronized(lifecycleLock) { nativeOverlay != null || clearScore }
            if (revision == lastRevision && !forceFullPng) return
            pngRequests++
            val png = api.scorePng()
            synchronized(lifecycleLock) {
                if (!running || assetGeneration != generation) return
                // A native score took over while the PNG was downloading.
                if (effectiveScore?.native == true && configuration.localScoreEnabled) return
                if (png?.isEmpty() != false) return
                lastScoreRevision = revision
                // Server rendering is the fallback when native rendering is not in use.
                if(sameOverlayContent(score, png) && nativeOverlay == null && !clearScore) return
                score = png
                clearScore = false
                nativeOverlay = null
                nativeRenderKey = null
                describeOverlay("Server image")
                engine.updateOverlays(overlays(activeCommand ?: command))
            }
        } catch (_: Exception) {
        }
    }

    // Merges the latest local score into the server snapshot and hands it to the engine only when
    // its render key changes. Any failure falls back to the server image.
    private fun renderLocalScore() {
        // Runs every 100 ms on the score worker.
        try {
            synchronized(lifecycleLock) {
                if (!running || !configuration.localScoreEnabled) return
                val command = activeCommand ?: return
                val now = clockMs()
                val local = LocalScoreBus.current(configuration.platform, configuration.tableId, now)
                val identity = local?.let { it.snapshot.matchId to it.snapshot.native }
                if (identity != localIdentity) {
                    localIdentity = identity
                    // A new local match or native flag forces an immediate score check.
                    nextScoreCheckAt = 0L
                }
                val authoritativeScore = serverScore
                if (authoritativeScore != null) {
                    if (authoritativeScore.panel != null) {
                        // A local delivery newer than the last panel triggers an
                        // immediate server check.
                        if (local != null && local.receivedAt > panelReceivedAt) {
                            nextScoreCheckAt = minOf(nextScoreCheckAt, now)
                        }
                    } else if (local?.snapshot?.matchId ?: 0L > 0 && local?.snapshot?.matchId != authoritativeScore.matchId) {
                        // A different match is current. Do not keep drawing the previous
                        // match while server-owned identity catches up.
                        effectiveScore = null
                        nativeOverlay = null
                        nativeRenderKey = null
                        // The flag makes the engine receive the clearing update only once per
                        // mismatch, not every 100 ms.
                        if (!clearScore) {
                            clearScore = true
                            engine.updateOverlays(overlays(command, now))
                            describeOverlay("Waiting for matching score identity")
                        }
                        return
                    } else if (local?.snapshot?.matchId == authoritativeScore.matchId) {
                        val localKey = local?.snapshot?.state?.scoreValueKey()
                        // A suppression only applies while the local key still matches it.
                        if (localKey != suppressedLocalKey) {
                            suppressedLocalKey = null
                        }
                        effectiveScore = if(localKey == null || localKey != suppressedLocalKey) {
                            mergeLocalScore(authoritativeScore, local?.snapshot)
                        } else {
                            authoritativeScore
                        }
                        lastLocalAppliedAt = local?.receivedAt ?: lastLocalAppliedAt
                    }
                }
                // No renderable score leaves the current overlay as it is.
                val exactScore = effectiveScore?.takeIf { it.renderable } ?: return
                if (engine.overlayFailure) {
                    // A failed texture upload must not leave a stale frame.
                    throw IllegalStateException("Score texture upload failed")
                }
                // The key includes renderKey(now), so a snapshot whose rendering depends on time
                // is redrawn when that part changes.
                val key = "${exactScore.matchId}:${exactScore.appearance}:${exactScore.renderKey(now)}"
                if (key == nativeRenderKey) return
                nativeOverlay = exactScore
                clearScore = false
                val startedAt = clockMs()
                engine.updateOverlays(overlays(command, now))
                nativeRenders++
                // Recorded only when the rendered score changes.
                StreamingDiagnostics.metric(
                    "Overlay",
                    "native renders=$nativeRenders; snapshots=$snapshotRequests; PNG downloads=$pngRequests; last render=${clockMs() - startedAt}ms",
                )
                nativeRenderKey = key
                describeOverlay(
                    when {
                        // A server correction is overriding the local score.
                        suppressedLocalKey != null -> "Local renderer / server correction"
                        local?.snapshot?.matchId == exactScore.matchId -> "Local web score"
                        else -> "Local renderer / server data"
                    },
                )
            }
        } catch (_: Exception) {
            // Both scores are cleared and checkScore is forced at once; with snapshot probing
            // paused for a minute, it goes straight to the PNG path.
            synchronized(lifecycleLock) {
                effectiveScore = null
                serverScore = null
                // A failing renderer usually keeps failing; back off one minute
                // before re-enabling the native path.
                nativeUnavailableUntil = clockMs() + 60_000L
                nextScoreCheckAt = 0L
                describeOverlay("Server fallback: renderer unavailable")
            }
        }
    }

    // Logs a description only when it differs from the last one.
    private fun describeOverlay(source: String) {
        if (source != overlaySource) {
            overlaySource = source
            StreamingDiagnostics.event("Overlay", source)
        }
    }

    // True only while running and no stream change or stop has happened since the generation was
    // captured.
    private fun isCurrent(generation: Long) = synchronized(lifecycleLock) {
        running && assetGeneration == generation
    }

    // Builds the overlays from the current fields, so callers update score, logo, nativeOverlay
    // and clearScore first and hold the lock; positions come from the command.
    private fun overlays(command: StreamCommand, now: Long = clockMs()) = OverlayAssets(
        score,
        logo,
        command.scoreX,
        command.scoreY,
        command.logoX,
        command.logoY,
        nativeOverlay,
        now,
        clearScore,
    )

    // Unlike a restart, this also resets the failure counters, so a stop ends any backoff. The
    // engine is stopped only if a stream was wanted.
    private fun stopLiveStream() {
        assetGeneration++
        if (activeCommand != null) engine.stop()
        activeCommand = null
        lastScoreRevision = null
        serverScore = null
        effectiveScore = null
        nativeOverlay = null
        nativeRenderKey = null
        score = null
        logo = null
        streamStartupStartedAt = 0L
        consecutiveFailures = 0
        retryNotBefore = 0L
        failedStreamKey = null
        publish(StreamerState.STOPPED)
    }

    // While not running, nothing is published or recorded.
    private fun publish(state: StreamerState) {
        // The health worker runs every two seconds; publish only changes.
        if (!running || state == lastState) return
        onStateChanged(state)
        lastState = state
        StreamingDiagnostics.event("State", state.label)
    }

    companion object {
        // Graduated backoff for ordinary failures; failures that need the
        // operator's attention pause automatic retries for thirty minutes.
        private val RETRY_BACKOFF_MS = longArrayOf(0L, 15_000L, 30_000L, 60_000L)
        /**
         * Thirty minutes, in milliseconds.
         */
        private const val ATTENTION_RETRY_MS = 30 * 60_000L
        /**
         * Time allowed for an engine startup before checkHealth stops it and schedules a retry.
         */
        private const val STARTUP_TIMEOUT_MS = 150_000L
        /**
         * Minimum gap between logo download attempts.
         */
        private const val BUSY_RPC_BACKOFF_MS = 15_000L
    }
}
