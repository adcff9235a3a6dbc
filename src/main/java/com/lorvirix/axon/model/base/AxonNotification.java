/*
 * Notification payload assembled by a builder: the info entries are the map's own entries, while
 * the fault sits in a separate field outside them.
 */
package com.lorvirix.axon.model.base;

import com.lorvirix.cortex.model.Fault;

import java.util.HashMap;

/**
 * Payload of an SDK notification: the info entries, plus the fault that caused it, if any.
 */
public class AxonNotification extends HashMap<String, Object> {

    private Fault fault;

    public static Builder builder() {
        return new Builder();
    }

    public Fault getFault() {
        return fault;
    }

    public static class Builder {
        /**
         * build() returns this same instance, so builder calls made afterwards still change it.
         */
        private final AxonNotification notification = new AxonNotification();

        public Builder addFault(Fault fault) {
            notification.fault = fault;
            return this;
        }

        public Builder addInfo(String key, Object value) {
            notification.put(key, value);
            return this;
        }

        public AxonNotification build() {
            return notification;
        }
    }
}
