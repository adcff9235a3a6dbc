/*
 * Receives a list of T or a Fault; both outcomes also carry a hasMore flag.
 */
package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;

import java.util.List;

public interface ObjectsListOrFaultCallback<T> {
    void onResult(List<T> objects, boolean hasMore);

    void onFault(Fault fault, boolean hasMore);
}
