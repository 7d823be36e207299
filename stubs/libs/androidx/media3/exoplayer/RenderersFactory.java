// Stand-in for Media3's RenderersFactory: builds the player's renderers when the player is built.
package androidx.media3.exoplayer;

import android.os.Handler;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public interface RenderersFactory {
    Renderer[] createRenderers(Handler eventHandler, AudioRendererEventListener audioRendererEventListener);
}
