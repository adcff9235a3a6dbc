package com.lorvirix.cortex.api.helpers;

import com.google.gson.JsonObject;

/**
 * A file for a File property: the body asks the server for an upload slot for facet "content"
 * named fileName ({propertyName:{"content":fileName}}), and once the object is saved the
 * attachment (a Bitmap, or any Serializable) is uploaded to that slot.
 */
public class FileBodyProperty extends BodyProperty {

    public final String propertyName;
    public final String fileName;
    public final Object attachment;

    public FileBodyProperty(String propertyName, String fileName, Object attachment) {
        this.propertyName = propertyName;
        this.fileName = fileName;
        this.attachment = attachment;
    }

    @Override
    public JsonObject apiRepresentation() {
        JsonObject facets = new JsonObject();
        facets.addProperty("content", fileName);
        JsonObject json = new JsonObject();
        json.add(propertyName, facets);
        return json;
    }
}
