// Stand-in for Media3's RtspMediaSource: an RTSP item whose open() connects to the URI's host and port.
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import javax.net.SocketFactory;

/** It speaks no RTSP: open() makes the TCP connection (TLS through a set socket factory) and nothing more. */
public final class RtspMediaSource implements MediaSource {
    private final String uri;
    private final long timeoutMs;
    private final SocketFactory socketFactory;

    private RtspMediaSource(String uri, long timeoutMs, SocketFactory socketFactory) {
        this.uri = uri;
        this.timeoutMs = timeoutMs;
        this.socketFactory = socketFactory;
    }

    /** Connects to the item's host and port; rtsp defaults to port 554, rtsps to 322. */
    public Socket open() throws IOException {
        URI parsed = URI.create(uri);
        String host = parsed.getHost();
        if (host == null) throw new IOException("No host in " + parsed.getScheme() + " URI");
        int port = parsed.getPort() >= 0 ? parsed.getPort() : "rtsps".equalsIgnoreCase(parsed.getScheme()) ? 322 : 554;
        if (socketFactory != null) return socketFactory.createSocket(host, port);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), (int) timeoutMs);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    /** An RTSP reply that is not a success, such as "DESCRIBE 401". */
    public static final class RtspPlaybackException extends IOException {
        public RtspPlaybackException(String message) {
            super(message);
        }
    }

    public static final class Factory {
        private long timeoutMs = 8_000;
        private SocketFactory socketFactory;

        public Factory setForceUseRtpTcp(boolean forceUseRtpTcp) {
            return this;
        }

        public Factory setTimeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Factory setDebugLoggingEnabled(boolean debugLoggingEnabled) {
            return this;
        }

        public Factory setUserAgent(String userAgent) {
            return this;
        }

        public Factory setSocketFactory(SocketFactory socketFactory) {
            this.socketFactory = socketFactory;
            return this;
        }

        public RtspMediaSource createMediaSource(MediaItem mediaItem) {
            return new RtspMediaSource(mediaItem.uri, timeoutMs, socketFactory);
        }
    }
}
