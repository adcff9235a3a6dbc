/*
 * Wraps a prebuilt JSON object as a body part, returning that same object on each call without
 * copying it.
 */
package com.lorvirix.cortex.api.helpers;

import com.google.gson.JsonObject;

/**
 * Body members given as ready JSON.
 */
public class FastBodyProperty extends BodyProperty {

    private final JsonObject json;

    public FastBodyProperty(JsonObject json) {
        this.json = json;
    }

    @Override
    public JsonObject apiRepresentation() {
        return json;
    }
}
