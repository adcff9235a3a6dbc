/*
 * Typed wrapper for an array property's value: a list of per-element instances built by
 * CortexParser, with JSON nulls already dropped.
 */
package com.lorvirix.cortex.model.contextobjects;

import java.util.List;

/**
 * An array property: one instance per element.
 */
public class ArrayPropertyInstance extends PropertyInstance {

    public ArrayPropertyInstance(List<PropertyInstance> value) {
        super(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<PropertyInstance> getValue() {
        return (List<PropertyInstance>) value;
    }
}
