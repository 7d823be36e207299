// Stand-in for Media3's MediaSource: the media source type the player plays.
package androidx.media3.exoplayer.source;

public interface MediaSource {}
