package com.lorvirix.cortex.model.primitives;

import java.io.Serializable;

/**
 * The id of a server object (24 hex digits). Two ids are equal when their text is.
 */
public class ObjectId implements Serializable {

    private final String id;

    public ObjectId(String id) {
        this.id = id;
    }

    public String stringRepresentation() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectId && id.equals(((ObjectId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
