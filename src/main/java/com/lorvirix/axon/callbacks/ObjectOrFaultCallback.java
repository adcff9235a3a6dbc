/*
 * Generic callback that receives either one result of type T or a Fault.
 */
package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;

public interface ObjectOrFaultCallback<T> {
    void onObject(T object);

    void onFault(Fault fault);
}
