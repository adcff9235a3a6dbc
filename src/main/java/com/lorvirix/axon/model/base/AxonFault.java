package com.lorvirix.axon.model.base;

import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.LocalFault;

import java.util.List;

/**
 * A fault raised by the SDK itself rather than by the server.
 */
public class AxonFault extends LocalFault {
    public AxonFault(String name, String code, String message, String path, String reason, List<Fault> subfaults) {
        super(name, code, message, path, reason, subfaults);
    }
}
