// Stand-in for Media3's DefaultRenderersFactory: builds the audio sink, then the audio renderers.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import java.util.ArrayList;

/** Adds no renderers of its own: the stand-in player decodes nothing. */
public class DefaultRenderersFactory implements RenderersFactory {
    private static final int EXTENSION_RENDERER_MODE_OFF = 0;

    private final Context context;
    private boolean enableDecoderFallback;
    private MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        this.enableDecoderFallback = enableDecoderFallback;
        return this;
    }

    public DefaultRenderersFactory setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
        this.mediaCodecSelector = mediaCodecSelector;
        return this;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler, AudioRendererEventListener audioRendererEventListener) {
        ArrayList<Renderer> renderers = new ArrayList<>();
        // Passes false for both flags, where the library's factory passes its own float-output and
        // playback-params settings.
        AudioSink audioSink = buildAudioSink(context, false, false);
        if (audioSink != null) {
            buildAudioRenderers(context, EXTENSION_RENDERER_MODE_OFF, mediaCodecSelector, enableDecoderFallback,
                    audioSink, eventHandler, audioRendererEventListener, renderers);
        }
        return renderers.toArray(new Renderer[0]);
    }

    /**
     * Adds nothing in this stub, whereas the library's adds a MediaCodec audio renderer and any
     * extension renderers the mode allows, so only a subclass override puts audio renderers into
     * the list.
     */
    protected void buildAudioRenderers(Context context, int extensionRendererMode,
                                       MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback,
                                       AudioSink audioSink, Handler eventHandler,
                                       AudioRendererEventListener eventListener, ArrayList<Renderer> out) {}

    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                                       boolean enableAudioOutputPlaybackParams) {
        return new DefaultAudioSink.Builder(context).setEnableFloatOutput(enableFloatOutput).build();
    }
}
