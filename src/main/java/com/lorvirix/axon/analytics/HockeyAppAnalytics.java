/*
 * Forwards each analytics event to the MetricsManager event tracker, wrapping the single data
 * string in a one-entry map under the key "data".
 */
package com.lorvirix.axon.analytics;

import java.util.HashMap;
import java.util.Map;

import net.hockeyapp.android.metrics.MetricsManager;

/**
 * Dispatch the analytics to Hockey App service
 */
public class HockeyAppAnalytics implements Analytics {

    public static final String TAG = "Analytics";

    @Override
    public void sendEvent(final String name, final String data) {

        Map<String, String> map = new HashMap<>();
        map.put("data", data);

        MetricsManager.trackEvent(name, map);
    }
}
