/*
 * Wraps android.util.Log and passes each message through String.valueOf, so a null message is
 * logged as the text "null".
 */
package com.lorvirix.axon.flask.utils;

import android.util.Log;

/**
 * Logging helper that accepts null messages.
 */
public final class MDLog {

    private MDLog() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
