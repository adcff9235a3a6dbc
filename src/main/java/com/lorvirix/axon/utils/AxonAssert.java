package com.lorvirix.axon.utils;

public class AxonAssert {
    /**
     * Throws IllegalArgumentException with the message when the object is null.
     */
    public static void existsOrThrow(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
