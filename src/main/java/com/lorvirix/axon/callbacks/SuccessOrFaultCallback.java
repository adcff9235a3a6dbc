/*
 * Callback for an operation without a result: either success or a Fault.
 */
package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;

public interface SuccessOrFaultCallback {
    void onSuccess();

    void onFault(Fault fault);
}
