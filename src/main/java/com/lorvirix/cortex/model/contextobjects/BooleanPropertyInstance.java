/*
 * Property instance holding a Boolean, whose getValue returns it already cast.
 */
package com.lorvirix.cortex.model.contextobjects;

public class BooleanPropertyInstance extends PropertyInstance {

    public BooleanPropertyInstance(Boolean value) {
        super(value);
    }

    @Override
    public Boolean getValue() {
        return (Boolean) value;
    }
}
