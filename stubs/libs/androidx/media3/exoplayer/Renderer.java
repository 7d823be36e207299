// Stand-in for Media3's Renderer: a renderer the player holds, known by its name.
package androidx.media3.exoplayer;

public interface Renderer {
    String getName();
}
