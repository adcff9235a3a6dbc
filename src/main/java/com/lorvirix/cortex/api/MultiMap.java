package com.lorvirix.cortex.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keys with several values in the order they were put.
 */
public class MultiMap extends LinkedHashMap<String, List<String>> {

    /**
     * Appends value to the key's values.
     */
    public void put(String key, String value) {
        List<String> values = get(key);
        if (values == null) {
            values = new ArrayList<>();
            super.put(key, values);
        }
        values.add(value);
    }
}
