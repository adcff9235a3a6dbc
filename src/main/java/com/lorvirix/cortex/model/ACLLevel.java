package com.lorvirix.cortex.model;

/**
 * Access levels as the server numbers them (an instance's "access", a connection's "access").
 */
public enum ACLLevel {
    Public(1), Connected(2), Reserved(3), Read(4), Share(5), Update(6), Delete(7), Script(8);

    private final int value;

    ACLLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the level with that number, or null for a number the server does not use.
     */
    public static ACLLevel getAclLevel(int value) {
        for (ACLLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        return null;
    }
}
