package com.lorvirix.cortex.api.helpers;

import com.google.gson.JsonObject;

/**
 * A part of a request body: the JSON members it adds.
 */
public abstract class BodyProperty {

    public abstract JsonObject apiRepresentation();
}
