package com.lorvirix.cortex.utils;

/**
 * Argument checks for the public API.
 */
public class CortexAssert {

    /**
     * @throws IllegalArgumentException naming the argument when it is null.
     */
    public void existsOrThrow(Object argument, String name) {
        if (argument == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
    }
}
