/*
 * Receives a list of object instances plus a boxed hasMore flag, or a Fault instead.
 */
package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.List;

public interface ObjectInstanceListParseResponseCallback {
    void onObjectResult(List<ObjectInstance> objects, Boolean hasMore);

    void onFaultResult(Fault fault);
}
