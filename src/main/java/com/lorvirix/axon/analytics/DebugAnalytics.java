package com.lorvirix.axon.analytics;

import android.util.Log;

/**
 * Just log the parameters, instead of sending anywhere
 */
public class DebugAnalytics implements Analytics {

    public static final String TAG = "Analytics";

    @Override
    public void sendEvent(final String name, final String data) {
        // Only writes to logcat at debug level; the event is not sent anywhere.
        Log.d(TAG, String.format("[sendEvent] %s  = %s", name, data));
    }
}
