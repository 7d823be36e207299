// Stand-in for Media3's player implementation: connects to an RTSP camera and reports through Player.Listener.
package androidx.media3.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For an RTSP source, prepare() connects to the camera on a thread and reports on the player's looper:
 * onPlayerError when the connection fails, onIsPlayingChanged(true) once connected and play() was called.
 * It decodes nothing.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler;
    private final Renderer[] renderers;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;
    private float volume = 1f;
    private Surface surface;
    private VideoFrameMetadataListener frameMetadataListener;
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private boolean playing;
    private int attempt;
    private volatile Socket socket;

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
        if (!(mediaSource instanceof RtspMediaSource) || socket != null) return;
        RtspMediaSource source = (RtspMediaSource) mediaSource;
        int current = ++attempt;
        new Thread(() -> {
            try {
                Socket connected = source.open();
                handler.post(() -> {
                    if (current != attempt) {
                        close(connected);
                        return;
                    }
                    socket = connected;
                    updatePlaying();
                });
            } catch (IOException e) {
                int code = e instanceof SocketTimeoutException
                        ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                        : PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
                PlaybackException error = new PlaybackException("Source error", e, code);
                handler.post(() -> {
                    if (current != attempt) return;
                    for (Listener listener : listeners) listener.onPlayerError(error);
                });
            }
        }, "RtspConnect").start();
    }

    @Override
    public void play() {
        playWhenReady = true;
        updatePlaying();
    }

    @Override
    public void stop() {
        attempt++;
        close(socket);
        socket = null;
        updatePlaying();
    }

    @Override
    public void release() {
        attempt++;
        close(socket);
        socket = null;
        listeners.clear();
    }

    private void updatePlaying() {
        boolean now = playWhenReady && socket != null;
        if (now == playing) return;
        playing = now;
        for (Listener listener : listeners) listener.onIsPlayingChanged(now);
    }

    private static void close(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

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
        trackSelectionParameters = parameters;
    }

    @Override
    public long getTotalBufferedDuration() {
        return 0;
    }
}
