package com.lorvirix.cortex.model;

import java.util.Locale;

/**
 * An account's gender. The server stores it by its first letter ("m", "f", "u", "t", "o", "n").
 */
public enum Gender {
    Male, Female, Unknown, Trans, Other, Neither;

    /**
     * Reads either the one-letter code or the full name, in any case; anything else is Unknown.
     */
    public static Gender genderFromString(String gender) {
        if (gender != null) {
            for (Gender g : values()) {
                if (g.name().equalsIgnoreCase(gender) || stringFromGender(g, false).equalsIgnoreCase(gender)) {
                    return g;
                }
            }
        }
        return Unknown;
    }

    /**
     * @param fullName true for the full lower-case name ("female"), false for the one-letter code ("f").
     */
    public static String stringFromGender(Gender gender, boolean fullName) {
        String name = gender.name().toLowerCase(Locale.US);
        return fullName ? name : name.substring(0, 1);
    }
}
