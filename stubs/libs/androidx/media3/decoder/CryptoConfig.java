// Stand-in for Media3's CryptoConfig: the decryption configuration type (no DRM here).
package androidx.media3.decoder;

public interface CryptoConfig {}
