// Stand-in for Media3's PlaybackException: a playback error with an error code and its name.
package androidx.media3.common;

/**
 * getErrorCodeName knows only these two codes, unlike the library's, which names every code it
 * defines.
 */
public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT = 2002;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCodeName() {
        switch (errorCode) {
            case ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: return "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED";
            case ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT: return "ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT";
            default: return "invalid error code";
        }
    }
}
