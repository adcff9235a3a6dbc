/*
 * Maps a connection's numeric state from JSON to Pending or Active.
 */
package com.lorvirix.cortex.model;

/**
 * A connection's "state" as the server numbers it.
 */
public enum ConnectionState {
    Pending(0), Active(1);

    private final int value;

    ConnectionState(int value) {
        this.value = value;
    }

    public static ConnectionState getConnectionState(Integer value) {
        for (ConnectionState state : values()) {
            // A null number, or any number other than 0 or 1, gives null.
            if (value != null && state.value == value) {
                return state;
            }
        }
        return null;
    }
}
