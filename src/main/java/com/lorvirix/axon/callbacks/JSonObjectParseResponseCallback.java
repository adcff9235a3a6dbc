/*
 * Receives either a Gson JsonObject result or a Fault in its place.
 */
package com.lorvirix.axon.callbacks;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.Fault;

public interface JSonObjectParseResponseCallback {
    void onObjectResult(JsonObject object);

    void onFaultResult(Fault fault);
}
