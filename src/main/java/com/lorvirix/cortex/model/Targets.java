/*
 * Collects connect targets and wraps their JSON in one request body.
 */
package com.lorvirix.cortex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The body of a connection request: {"targets":[target, ...]}.
 */
public class Targets {

    private final ConnectTarget[] targets;

    private Targets(ConnectTarget[] targets) {
        this.targets = targets;
    }

    /**
     * Keeps the varargs array as given; with no targets the body is {"targets":[]}.
     */
    public static Targets createTargets(ConnectTarget... targets) {
        return new Targets(targets);
    }

    public JsonObject apiFormat() {
        JsonArray array = new JsonArray();
        // Order is kept, and each entry is the target's own JsonObject rather than a copy.
        for (ConnectTarget target : targets) {
            array.add(target.apiFormat());
        }
        JsonObject json = new JsonObject();
        json.add("targets", array);
        return json;
    }
}
