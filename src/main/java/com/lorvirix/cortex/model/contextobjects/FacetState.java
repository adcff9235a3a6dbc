package com.lorvirix.cortex.model.contextobjects;

/**
 * State of a file facet as the server numbers it.
 */
public enum FacetState {
    Pending(0), Processing(1), Ready(2), Error(3), Unknown(-1);

    private final int value;

    FacetState(int value) {
        this.value = value;
    }

    public static FacetState getValue(int value) {
        for (FacetState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return Unknown;
    }
}
