// Stand-in for Media3's ExoPlayer: the player interface with its Builder (renderers factory, looper, load control).
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Looper;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

/**
 * Builder.setLoadControl drops the control, unlike the library's. build makes an ExoPlayerImpl
 * from the renderers factory on the chosen looper.
 */
public interface ExoPlayer extends Player {
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    void setVideoFrameMetadataListener(VideoFrameMetadataListener listener);

    void setMediaSource(MediaSource mediaSource);

    final class Builder {
        private final Context context;
        private final RenderersFactory renderersFactory;
        private Looper looper;

        public Builder(Context context, RenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Builder setLoadControl(LoadControl loadControl) {
            return this;
        }

        public ExoPlayer build() {
            Looper playerLooper = looper != null ? looper : Looper.myLooper();
            if (playerLooper == null) playerLooper = Looper.getMainLooper();
            return new ExoPlayerImpl(playerLooper, renderersFactory);
        }
    }
}
