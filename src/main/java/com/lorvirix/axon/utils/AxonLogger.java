package com.lorvirix.axon.utils;

import java.util.HashMap;

/**
 * Keeps track of which logging tags are enabled.
 */
public class AxonLogger {

    public static HashMap<String, Boolean> enabledTags =  new HashMap<String, Boolean>();

    public static boolean isLoggerEnabledForTag(String tag) {
        // A tag that was never toggled counts as disabled, and the containsKey check keeps get
        // from unboxing a missing null value.
        return enabledTags.containsKey(tag) && enabledTags.get(tag);

    }

    public static void toggleTag(String tag, boolean enabled) {
        enabledTags.put(tag, enabled);
    }

    // Logging is a no-op.
    public static void log(String tag, String message) {

    }
}
