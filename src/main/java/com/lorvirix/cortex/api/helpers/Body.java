package com.lorvirix.cortex.api.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The body of a create or update: its properties merged into one JSON object (a later property
 * wins a clash), and the files to upload once the object is saved.
 */
public class Body {

    private final List<BodyProperty> properties = new ArrayList<>();

    public void addProperty(BodyProperty property) {
        properties.add(property);
    }

    public JsonObject apiRepresentation() {
        JsonObject json = new JsonObject();
        for (BodyProperty property : properties) {
            for (Map.Entry<String, JsonElement> member : property.apiRepresentation().entrySet()) {
                json.add(member.getKey(), member.getValue());
            }
        }
        return json;
    }

    public List<FileBodyProperty> getAttachments() {
        List<FileBodyProperty> attachments = new ArrayList<>();
        for (BodyProperty property : properties) {
            if (property instanceof FileBodyProperty) {
                attachments.add((FileBodyProperty) property);
            }
        }
        return attachments;
    }

    /**
     * @return each attachment by its file name.
     */
    public Map<String, Object> getAttachmentsInfo() {
        Map<String, Object> info = new HashMap<>();
        for (FileBodyProperty attachment : getAttachments()) {
            info.put(attachment.fileName, attachment.attachment);
        }
        return info;
    }
}
