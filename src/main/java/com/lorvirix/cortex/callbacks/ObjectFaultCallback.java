package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;

/**
 * Completion of a call that yields an object or a fault.
 */
public interface ObjectFaultCallback<T> {
    void call(T object, Fault fault);
}
