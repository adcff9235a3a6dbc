package com.lorvirix.cortex.model;

/**
 * State of a file upload as the server numbers it.
 */
public enum FileState {
    Pending(0), Processing(1), Ready(2), Error(3);

    private final int numVal;

    FileState(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public static FileState fromNumVal(int numVal) {
        for (FileState state : values()) {
            if (state.numVal == numVal) {
                return state;
            }
        }
        return null;
    }
}
