/*
 * Holds a Reference property's value and returns it as a Reference by casting the object the base
 * class keeps.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.lorvirix.cortex.model.primitives.Reference;

public class ReferencePropertyInstance extends PropertyInstance {

    public ReferencePropertyInstance(Reference value) {
        super(value);
    }

    @Override
    public Reference getValue() {
        return (Reference) value;
    }
}
