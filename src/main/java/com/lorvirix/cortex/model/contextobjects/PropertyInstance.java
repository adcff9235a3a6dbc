package com.lorvirix.cortex.model.contextobjects;

/**
 * The value of one property of an instance, built by CortexParser.instantiatePropertyInstance.
 * Numbers hold a Number, dates a Date (or the text when it can't be parsed), ObjectIds an ObjectId,
 * and Any properties the raw JSON; the subclasses below type the other kinds.
 */
public class PropertyInstance {

    protected final Object value;

    public PropertyInstance(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
