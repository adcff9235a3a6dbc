/*
 * Maps an account's state text to an enum constant.
 */
package com.lorvirix.cortex.model;

/**
 * An account's top-level "state".
 */
public enum AccountState {
    Unverified, Verified, Unknown;

    /**
     * Matches the constant name case-insensitively, e.g. "VERIFIED" gives Verified; null or any
     * other text gives Unknown.
     */
    public static AccountState accountStateFromString(String state) {
        for (AccountState accountState : values()) {
            if (accountState.name().equalsIgnoreCase(state)) {
                return accountState;
            }
        }
        return Unknown;
    }
}
