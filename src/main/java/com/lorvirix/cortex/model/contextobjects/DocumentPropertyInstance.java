/*
 * Wraps a Document property's value, a map from each of its own property names to that property's
 * instance, and returns it typed by casting.
 */
package com.lorvirix.cortex.model.contextobjects;

import java.util.Map;

/**
 * A Document property: its own properties by name.
 */
public class DocumentPropertyInstance extends PropertyInstance {

    public DocumentPropertyInstance(Map<String, PropertyInstance> value) {
        super(value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, PropertyInstance> getValue() {
        return (Map<String, PropertyInstance>) value;
    }
}
