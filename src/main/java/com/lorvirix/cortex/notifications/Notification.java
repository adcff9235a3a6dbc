package com.lorvirix.cortex.notifications;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;

/**
 * A notification for the current account ("object":"notification").
 */
public class Notification extends ObjectInstance {

    public Notification(JsonObject attributes, CortexParser parser) {
        super(attributes, parser);
    }

    /**
     * @return the id the server gives notifications of that type; null for NotSpecified.
     */
    public static ObjectId typeIdWithType(NotificationType type) {
        return type.typeId == null ? null : new ObjectId(type.typeId);
    }
}
