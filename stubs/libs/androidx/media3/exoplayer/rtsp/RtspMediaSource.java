// Stand-in for Media3's RtspMediaSource: an RTSP item that opens a session with the camera (RTP interleaved over TCP).
package androidx.media3.exoplayer.rtsp;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.source.MediaSource;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.SocketFactory;

/**
 * open() connects (TLS through a set socket factory) and sends DESCRIBE; the session sets up the chosen tracks with
 * TCP interleaving, plays them, hands on each RTP packet and sends TEARDOWN when closed. The URI's user info goes out
 * as Basic authorization once the camera answers 401. It depacketizes and decodes nothing.
 */
public final class RtspMediaSource implements MediaSource {
    private final String uri;
    private final long timeoutMs;
    private final SocketFactory socketFactory;

    private RtspMediaSource(String uri, long timeoutMs, SocketFactory socketFactory) {
        this.uri = uri;
        this.timeoutMs = timeoutMs;
        this.socketFactory = socketFactory;
    }

    /** Connects to the item's host and port (rtsp defaults to port 554, rtsps to 322) and describes its tracks. */
    public Session open() throws IOException {
        URI parsed = URI.create(uri);
        String host = parsed.getHost();
        if (host == null) throw new IOException("No host in " + parsed.getScheme() + " URI");
        int port = parsed.getPort() >= 0 ? parsed.getPort() : "rtsps".equalsIgnoreCase(parsed.getScheme()) ? 322 : 554;
        Socket socket = socketFactory != null ? socketFactory.createSocket(host, port) : new Socket();
        try {
            if (socketFactory == null) socket.connect(new InetSocketAddress(host, port), (int) timeoutMs);
            socket.setSoTimeout((int) timeoutMs);
            return new Session(socket, parsed);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /** A track that the camera describes: its format, RTP clock rate and control URL; the size where the SDP gives it. */
    public static final class Track {
        public final Format format;
        public final boolean video;
        public final VideoSize size;
        private final int clockRate;
        private final String control;
        private long firstTimestamp = -1;

        private Track(Format format, boolean video, VideoSize size, int clockRate, String control) {
            this.format = format;
            this.video = video;
            this.size = size;
            this.clockRate = clockRate;
            this.control = control;
        }
    }

    /** Told of each RTP packet: its track, marker bit, time from the track's first packet, and payload. */
    public interface PacketListener {
        void onPacket(Track track, boolean marker, long timeUs, ByteBuffer payload) throws IOException;
    }

    /** One RTSP session over one connection. */
    public static final class Session implements Closeable {
        public final List<Track> tracks = new ArrayList<>();
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private final String url;
        private final String authorization;
        private final Map<Integer, Track> channels = new LinkedHashMap<>();
        private boolean authorize;
        private String session;
        private int cseq;

        private Session(Socket socket, URI uri) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            url = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() >= 0 ? ":" + uri.getPort() : "")
                    + (uri.getRawPath() == null ? "" : uri.getRawPath()) + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
            authorization = uri.getUserInfo() == null ? null
                    : "Basic " + Base64.getEncoder().encodeToString(uri.getUserInfo().getBytes(StandardCharsets.UTF_8));
            // The session opens with DESCRIBE, while Media3's client sends OPTIONS first.
            Reply reply = request("DESCRIBE", url, "Accept: application/sdp\r\n");
            String base = reply.headers.getOrDefault("content-base", url);
            describe(reply.body, base.endsWith("/") ? base : base + "/");
        }

        /** Sets up the given tracks on interleaved channels 0-1, 2-3, … and starts playing. */
        public void play(List<Track> selected) throws IOException {
            for (Track track : selected) {
                int channel = 2 * channels.size();
                Reply reply = request("SETUP", track.control, "Transport: RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1) + "\r\n");
                Matcher m = Pattern.compile("interleaved=(\\d+)").matcher(reply.headers.getOrDefault("transport", ""));
                channels.put(m.find() ? Integer.parseInt(m.group(1)) : channel, track);
                // Only the session ID is kept and no keep-alive is ever sent, while Media3 sends
                // OPTIONS periodically within the session's timeout.
                if (session == null) session = reply.headers.getOrDefault("session", "").split(";")[0];
            }
            request("PLAY", url, "Range: npt=0.000-\r\n");
        }

        /** Hands on each RTP packet of a set-up track until the connection ends. */
        public void receive(PacketListener listener) throws IOException {
            while (true) {
                int first = in.readUnsignedByte();
                if (first != '$') {
                    readReply((char) first + line());
                    continue;
                }
                int channel = in.readUnsignedByte();
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                Track track = channels.get(channel);
                if (track == null || packet.length < 12) continue;
                int start = 12 + 4 * (packet[0] & 0x0F);
                if ((packet[0] & 0x10) != 0 && packet.length >= start + 4) {
                    start += 4 + 4 * (((packet[start + 2] & 0xFF) << 8) | (packet[start + 3] & 0xFF));
                }
                int end = packet.length - ((packet[0] & 0x20) != 0 ? packet[packet.length - 1] & 0xFF : 0);
                if (start > end) continue;
                long timestamp = ByteBuffer.wrap(packet, 4, 4).getInt() & 0xFFFFFFFFL;
                if (track.firstTimestamp < 0) track.firstTimestamp = timestamp;
                long timeUs = ((timestamp - track.firstTimestamp) & 0xFFFFFFFFL) * 1_000_000L / track.clockRate;
                listener.onPacket(track, (packet[1] & 0x80) != 0, timeUs, ByteBuffer.wrap(packet, start, end - start));
            }
        }

        /** Sends TEARDOWN once the session plays, and closes the connection. */
        @Override
        public void close() {
            try {
                if (session != null) send("TEARDOWN", url, "");
            } catch (IOException ignored) {
                // the connection is gone already
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }

        /** A track for each video or audio media section of the SDP. */
        private void describe(String sdp, String base) {
            for (String section : sdp.split("\r?\n(?=m=)")) {
                if (!section.startsWith("m=")) continue;
                String[] lines = section.split("\r?\n");
                String[] media = lines[0].substring(2).split(" ");
                int payloadType = media.length > 3 ? Integer.parseInt(media[3]) : -1;
                // the static payload types of G.711 need no rtpmap
                String encoding = payloadType == 0 ? "PCMU/8000" : payloadType == 8 ? "PCMA/8000" : null;
                String control = null;
                VideoSize size = null;
                for (String line : lines) {
                    if (line.startsWith("a=rtpmap:")) {
                        encoding = line.substring(line.indexOf(' ') + 1).trim();
                    } else if (line.startsWith("a=control:")) {
                        control = line.substring(10).trim();
                    } else if (line.startsWith("a=framesize:") || line.startsWith("a=x-dimensions:")) {
                        String[] wh = line.substring(line.indexOf(line.startsWith("a=f") ? ' ' : ':') + 1).trim().split("[-,]");
                        size = new VideoSize(Integer.parseInt(wh[0].trim()), Integer.parseInt(wh[1].trim()), 1f);
                    }
                }
                boolean video = media[0].equals("video");
                if (encoding == null || (!video && !media[0].equals("audio"))) continue;
                String[] parts = encoding.split("/");
                String name = parts[0].toUpperCase(Locale.ROOT);
                String mime = name.equals("H264") ? "video/avc" : name.equals("H265") ? "video/hevc"
                        : name.equals("PCMU") ? "audio/g711-mlaw" : name.equals("PCMA") ? "audio/g711-alaw"
                        : media[0] + "/" + name.toLowerCase(Locale.ROOT);
                int clockRate = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 90_000;
                Format.Builder format = new Format.Builder().setSampleMimeType(mime);
                if (!video) format.setSampleRate(clockRate).setChannelCount(parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 1);
                String url = control == null || control.equals("*") ? this.url
                        : control.toLowerCase(Locale.ROOT).startsWith("rtsp") ? control : base + control;
                tracks.add(new Track(format.build(), video, video ? size : null, clockRate, url));
            }
        }

        /** Sends a request and reads its reply; a reply other than 2xx is an RtspPlaybackException "METHOD code". */
        private Reply request(String method, String target, String headers) throws IOException {
            send(method, target, headers);
            Reply reply = readReply(line());
            // Only Basic credentials are sent, while Media3 also answers a Digest challenge named
            // in WWW-Authenticate.
            if (reply.code == 401 && authorization != null && !authorize) {
                authorize = true;
                return request(method, target, headers);
            }
            if (reply.code / 100 != 2) throw new RtspPlaybackException(method + " " + reply.code);
            return reply;
        }

        private synchronized void send(String method, String target, String headers) throws IOException {
            String text = method + " " + target + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n" + headers
                    + (authorize ? "Authorization: " + authorization + "\r\n" : "")
                    + (session != null ? "Session: " + session + "\r\n" : "") + "\r\n";
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        private Reply readReply(String status) throws IOException {
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[0].startsWith("RTSP/")) throw new IOException("Not an RTSP reply: " + status);
            Map<String, String> headers = new LinkedHashMap<>();
            for (String header = line(); !header.isEmpty(); header = line()) {
                int colon = header.indexOf(':');
                if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            in.readFully(body);
            return new Reply(Integer.parseInt(parts[1]), headers, new String(body, StandardCharsets.UTF_8));
        }

        private String line() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.readUnsignedByte(); b != '\n'; b = in.readUnsignedByte()) if (b != '\r') bytes.write(b);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static final class Reply {
        final int code;
        final Map<String, String> headers;
        final String body;

        Reply(int code, Map<String, String> headers, String body) {
            this.code = code;
            this.headers = headers;
            this.body = body;
        }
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

        /**
         * Ignored, because this stub always interleaves RTP over TCP; Media3 tries UDP first
         * unless this is set.
         */
        public Factory setForceUseRtpTcp(boolean forceUseRtpTcp) {
            return this;
        }

        public Factory setTimeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        /**
         * Ignored, while Media3 logs its RTSP messages when this is set.
         */
        public Factory setDebugLoggingEnabled(boolean debugLoggingEnabled) {
            return this;
        }

        /**
         * Ignored, and no User-Agent header is sent; Media3 sends this value with each request.
         */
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
