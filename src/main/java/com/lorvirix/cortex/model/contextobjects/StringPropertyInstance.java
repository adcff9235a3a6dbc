/*
 * Holds a String property's text and returns it typed by casting the value the base class keeps.
 */
package com.lorvirix.cortex.model.contextobjects;

public class StringPropertyInstance extends PropertyInstance {

    public StringPropertyInstance(String value) {
        super(value);
    }

    @Override
    public String getValue() {
        return (String) value;
    }
}
