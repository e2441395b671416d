// Stand-in for Capacitor's Logger (stubs/, see README).
package com.getcapacitor;

import android.util.Log;

public class Logger {
    private static final String TAG = "Capacitor";

    /**
     * Always logs, unlike Capacitor's Logger, which skips the message when the app config turns
     * logging off.
     */
    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
