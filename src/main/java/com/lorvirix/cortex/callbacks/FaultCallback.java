package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;

/**
 * Used when there's no need for an object, just error handling.
 */
public interface FaultCallback {
    /**
     * Single abstract method, so callers may pass a lambda here.
     */
    void call(final Fault f);
}
