// Stand-in for Media3's AudioRendererEventListener: the audio renderers' event listener type.
package androidx.media3.exoplayer.audio;

public interface AudioRendererEventListener {}
