// Stand-in for Media3's LoadControl: the buffering policy type the player accepts.
package androidx.media3.exoplayer;

public interface LoadControl {}
