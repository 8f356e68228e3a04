/*
 * Sends every entry to the Android system log under the single tag "tmessages".
 */
package org.telegram.messenger;

import android.util.Log;

/**
 * The app's log: writes to the system log under one tag.
 */
public class FileLog {

    private static final String TAG = "tmessages";

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void e(Throwable e) {
        e(e, true);
    }

    /**
     * Throwables are logged with an empty message.
     */
    public static void e(Throwable e, boolean logToAppCenter) {
        Log.e(TAG, "", e);
    }

    public static void d(String message) {
        // Debug lines appear only when BuildVars.LOGS_ENABLED is set.
        if (BuildVars.LOGS_ENABLED) {
            Log.d(TAG, message);
        }
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
