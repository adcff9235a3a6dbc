// Stand-in for Firebase JobDispatcher's Trigger (not served by any registry here): only the members this app calls.
// The trigger is its own type here (JobTrigger in the library).
package com.firebase.jobdispatcher;

public final class Trigger {
    public static final Trigger NOW = new Trigger(0);

    final int latestSeconds;

    private Trigger(int latestSeconds) {
        this.latestSeconds = latestSeconds;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowEnd);
    }
}
