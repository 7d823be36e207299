// Stand-in for Media3's Player: the player members the app calls and the listener it implements.
package androidx.media3.common;

import android.view.Surface;

public interface Player {
    void addListener(Listener listener);

    void prepare();

    void play();

    void stop();

    void release();

    float getVolume();

    void setVolume(float volume);

    void setVideoSurface(Surface surface);

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    long getTotalBufferedDuration();

    /** Player events; every method has an empty default body. */
    interface Listener {
        default void onPlayerError(PlaybackException error) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onRenderedFirstFrame() {}

        default void onTracksChanged(Tracks tracks) {}
    }
}
