/*
 * Receives either a single ObjectInstance result or a Fault in its place.
 */
package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public interface ObjectInstanceParseResponseCallback {
    void onObjectResult(ObjectInstance object);

    void onFaultResult(Fault fault);
}
