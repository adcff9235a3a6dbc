package com.lorvirix.cortex.api;

/**
 * Builds dotted property paths, e.g. ("name", "first") gives "name.first".
 */
public class APIPathFactory {

    public static String createPathWithComponents(String... components) {
        return String.join(".", components);
    }
}
