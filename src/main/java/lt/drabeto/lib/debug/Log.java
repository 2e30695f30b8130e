/*
 * Thin wrapper over android.util.Log that writes every debug and error message, with an optional
 * throwable, under the one tag lt.drabeto.
 */
package lt.drabeto.lib.debug;

/**
 * Writes the app's messages to android.util.Log under one tag.
 */
public class Log {

    private static final String TAG = "lt.drabeto";

    public static void d(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void d(String message, Throwable throwable) {
        android.util.Log.d(TAG, message, throwable);
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }

}
