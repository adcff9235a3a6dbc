package com.lorvirix.axon.model.base;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;

/**
 * Base of the SDK's model objects: a typed view over a Cortex object instance.
 */
public abstract class AxonObject {

    protected final ObjectInstance instance;

    public AxonObject(@NonNull ObjectInstance instance) {
        this.instance = instance;
    }

    public ObjectId getId() {
        return instance.getId();
    }

    public Object valueForPropertyWithName(@NonNull String name) {
        return instance.valueForPropertyWithName(name);
    }
}
