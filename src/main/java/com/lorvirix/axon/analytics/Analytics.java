package com.lorvirix.axon.analytics;

/**
 * Interface used to dispatch SDK core operations stats
 */
public interface Analytics {

    /**
     * Sends an analytics event
     *
     * @param name  The name of the event
     * @param data  The event data
     */
    void sendEvent(String name, String data);
}
