package com.calvezo.app.api.util;

/**
 * Debug logging under the app's tag.
 */
public class Log {

    private static final String TAG = "CalveZoTV";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }
}
