// Stand-in for Media3's player implementation: plays an RTSP camera and reports through Player.Listener.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.decoder.DecoderException;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.DecoderAudioRenderer;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For an RTSP source, prepare() opens the session on a playback thread and reports on the player's looper:
 * onTracksChanged and onVideoSizeChanged from the SDP (the audio track selected unless audio is disabled),
 * onIsPlayingChanged(true) once it plays and play() was called, onPlayerError when the connection or a reply fails.
 * For each complete video frame (RTP marker bit) it posts a blank frame to the video surface and tells the frame
 * metadata listener, after onRenderedFirstFrame; each audio packet goes to the audio renderer that handles its format.
 * It decodes no video.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler;
    private final Renderer[] renderers;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;
    private float volume = 1f;
    private volatile Surface surface;
    private volatile VideoFrameMetadataListener frameMetadataListener;
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private boolean connected;
    private boolean playing;
    private volatile int attempt;
    private RtspMediaSource.Session session;
    private boolean rendered;

    ExoPlayerImpl(Looper looper, RenderersFactory renderersFactory) {
        handler = new Handler(looper);
        renderers = renderersFactory.createRenderers(handler, new AudioRendererEventListener() {});
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void setMediaSource(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    @Override
    public void prepare() {
        // Any source other than an RtspMediaSource is ignored here, where the library's player
        // prepares every kind of MediaSource.
        if (!(mediaSource instanceof RtspMediaSource) || session != null) return;
        RtspMediaSource source = (RtspMediaSource) mediaSource;
        int current = ++attempt;
        new Thread(() -> {
            RtspMediaSource.Session opened = null;
            try {
                opened = source.open();
                synchronized (this) {
                    if (current != attempt) {
                        opened.close();
                        return;
                    }
                    session = opened;
                }
                List<RtspMediaSource.Track> selected = new ArrayList<>();
                List<Tracks.Group> groups = new ArrayList<>();
                for (RtspMediaSource.Track track : opened.tracks) {
                    boolean chosen = track.video || !trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO);
                    if (chosen) selected.add(track);
                    groups.add(new Tracks.Group(new Format[] {track.format}, new boolean[] {chosen}));
                }
                handler.post(() -> {
                    if (current != attempt) return;
                    for (Listener listener : listeners) listener.onTracksChanged(new Tracks(groups));
                    for (RtspMediaSource.Track track : selected) {
                        if (track.size != null) for (Listener listener : listeners) listener.onVideoSizeChanged(track.size);
                    }
                });
                opened.play(selected);
                handler.post(() -> {
                    if (current != attempt) return;
                    connected = true;
                    updatePlaying();
                });
                rendered = false;
                opened.receive((track, marker, timeUs, payload) -> {
                    if (current == attempt) render(track, marker, timeUs, payload);
                });
            } catch (IOException e) {
                if (opened != null) opened.close();
                int code = e instanceof SocketTimeoutException
                        ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                        : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
                PlaybackException error = new PlaybackException("Source error", e, code);
                handler.post(() -> {
                    if (current != attempt) return;
                    for (Listener listener : listeners) listener.onPlayerError(error);
                });
            }
        }, "RtspPlayback").start();
    }

    /** On the playback thread: a complete video frame shows, an audio packet goes to its renderer. */
    private void render(RtspMediaSource.Track track, boolean marker, long timeUs, ByteBuffer payload) throws IOException {
        if (track.video) {
            if (!marker) return;
            if (!rendered) {
                rendered = true;
                int current = attempt;
                handler.post(() -> {
                    if (current == attempt) for (Listener listener : listeners) listener.onRenderedFirstFrame();
                });
            }
            Surface target = surface;
            if (target != null && target.isValid()) target.unlockCanvasAndPost(target.lockCanvas(null));
            VideoFrameMetadataListener metadata = frameMetadataListener;
            // Passes null for the MediaFormat the library's video renderer supplies, and the
            // current time rather than a scheduled release time.
            if (metadata != null) metadata.onVideoFrameAboutToBeRendered(timeUs, System.nanoTime(), track.format, null);
            return;
        }
        for (Renderer renderer : renderers) {
            if (!(renderer instanceof DecoderAudioRenderer)) continue;
            DecoderAudioRenderer<?> audio = (DecoderAudioRenderer<?>) renderer;
            if (audio.supportsFormat(track.format) != C.FORMAT_HANDLED) continue;
            try {
                audio.queueSample(track.format, payload, timeUs);
            } catch (DecoderException e) {
                throw new IOException("Audio decoding failed", e);
            }
            return;
        }
    }

    @Override
    public void play() {
        playWhenReady = true;
        updatePlaying();
    }

    @Override
    public void stop() {
        end();
        updatePlaying();
    }

    @Override
    public void release() {
        end();
        listeners.clear();
    }

    /** Ends the current attempt: TEARDOWN and the connection closed; late reports of it are dropped. */
    private void end() {
        RtspMediaSource.Session ended;
        synchronized (this) {
            attempt++;
            ended = session;
            session = null;
        }
        connected = false;
        if (ended != null) ended.close();
    }

    private void updatePlaying() {
        boolean now = playWhenReady && connected;
        if (now == playing) return;
        playing = now;
        for (Listener listener : listeners) listener.onIsPlayingChanged(now);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        // Only stores the value, whereas the library's player also sends it to its audio
        // renderers.
        this.volume = volume;
    }

    /**
     * Empty here, whereas the library's player applies the attributes and, when asked, handles
     * audio focus.
     */
    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {}

    @Override
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
        frameMetadataListener = listener;
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        // Only stored; it is read when the next session's tracks are chosen, whereas the library's
        // player reselects tracks at once.
        trackSelectionParameters = parameters;
    }

    @Override
    public long getTotalBufferedDuration() {
        // Always 0, whereas the library's player reports how much media it has buffered ahead.
        return 0;
    }
}
