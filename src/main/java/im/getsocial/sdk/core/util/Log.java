/*
 * Each one-argument method forwards to its two-argument form with the "GetSocial" tag, and each
 * two-argument form calls the matching android.util.Log level.
 */
package im.getsocial.sdk.core.util;

/**
 * Logging of the SDK: every line goes to the platform log, under the caller's tag or "GetSocial".
 */
public class Log {
    private static final String TAG = "GetSocial";

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so the platform call always
        // gets a string.
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static void e(String message) {
        e(TAG, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, String.valueOf(message));
    }

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }

    public static void v(String message) {
        v(TAG, message);
    }

    public static void v(String tag, String message) {
        android.util.Log.v(tag, String.valueOf(message));
    }
}
