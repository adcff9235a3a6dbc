/*
 * Reads an org role's id and name once from its JSON through CortexParser and exposes them
 * read-only.
 */
package com.lorvirix.cortex.model;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.primitives.ObjectId;

/**
 * One of the org's roles, {"_id":..,"name":..}.
 */
public class AccountRole {

    private final ObjectId id;
    private final String name;

    public AccountRole(JsonObject attributes, CortexParser parser) {
        // The id may come either as a string or as an object carrying its own "_id"; a missing key
        // leaves it null.
        this.id = parser.parse(attributes, "_id", ObjectId.class);
        this.name = parser.parse(attributes, "name", String.class);
    }

    public ObjectId getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
