/*
 * Builds a reference from a property's JSON. An object yields its "_id" parsed by the
 * CortexParser, and, when it carries any key besides "_id", "object" and "path", also an instance
 * parsed from the whole object. Any other element is read as the id's text.
 */
package com.lorvirix.cortex.model.primitives;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A reference to another object: its id, or {"_id","object","path"}, or, when the request
 * expanded it, the whole object, which is then parsed into an instance.
 */
public class Reference {

    private final ObjectId id;
    private final ObjectInstance expandedObjectReference;

    public Reference(JsonElement value, CortexParser parser) {
        if (value.isJsonObject()) {
            JsonObject json = value.getAsJsonObject();
            this.id = parser.parse(json, "_id", ObjectId.class);
            boolean expanded = false;
            for (String key : json.keySet()) {
                // The flag is ORed over every key, so one extra key anywhere marks it expanded:
                // {"_id","object"} is not, {"_id","email"} is.
                expanded |= !key.equals("_id") && !key.equals("object") && !key.equals("path");
            }
            this.expandedObjectReference = expanded ? parser.createObjectInstance(json) : null;
        } else {
            // A bare id never has an expanded object.
            this.id = new ObjectId(value.getAsString());
            this.expandedObjectReference = null;
        }
    }

    public ObjectId getId() {
        return id;
    }

    public boolean isExpanded() {
        return expandedObjectReference != null;
    }

    public ObjectInstance getExpandedObjectReference() {
        return expandedObjectReference;
    }
}
