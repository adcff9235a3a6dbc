package com.lorvirix.cortex.model.bundle;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.Org;

/**
 * The org's bundle (/bundles/{locale}/{version}): its JSON, for the org it was loaded for.
 */
public class Bundle {

    public final JsonObject attributes;
    public final Org org;

    public Bundle(JsonObject attributes, Org org, CortexParser parser) {
        this.attributes = attributes;
        this.org = org;
    }
}
