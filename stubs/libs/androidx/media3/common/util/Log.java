// Stand-in for Media3's Log: the library's log level setting; the stand-ins log nothing.
package androidx.media3.common.util;

public final class Log {
    public static final int LOG_LEVEL_OFF = Integer.MAX_VALUE;

    private Log() {}

    public static void setLogLevel(int logLevel) {}
}
