package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;

/**
 * Completion of a call that ends either in success or in a fault, never both.
 */
public interface SuccessOrFaultCallback {
    void onSuccess();

    void onFault(Fault fault);
}
