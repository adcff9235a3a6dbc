/*
 * Builds one invitee entry of a connection request as a JsonObject, either for an object by type
 * and id or for a person by email. The private constructor writes the access number, and each
 * factory then adds its own keys.
 */
package com.lorvirix.cortex.model;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.primitives.ObjectId;

/**
 * One invitee of a connection request: an object by id (an account, a team) or a person by email.
 */
public class ConnectTarget {

    private final JsonObject json = new JsonObject();

    private ConnectTarget(ACLLevel accessLevel) {
        // accessLevel must not be null; e.g. Read is written as "access":4.
        json.addProperty("access", accessLevel.getValue());
    }

    /**
     * @return {"object":type,"_id":id,"access":n,"data":{..}?,"auto":bool?}
     */
    public static ConnectTarget createTarget(String type, ObjectId id, ACLLevel accessLevel, JsonObject data, Boolean autoAccept) {
        ConnectTarget target = new ConnectTarget(accessLevel);
        target.json.addProperty("object", type);
        // id must not be null, since its string form is read here.
        target.json.addProperty("_id", id.stringRepresentation());
        if (data != null) {
            target.json.add("data", data);
        }
        if (autoAccept != null) {
            target.json.addProperty("auto", autoAccept);
        }
        return target;
    }

    /**
     * @return {"email":email,"name":{"first","last"}?,"access":n}
     */
    public static ConnectTarget createTarget(String email, String firstName, String lastName, ACLLevel accessLevel) {
        ConnectTarget target = new ConnectTarget(accessLevel);
        target.json.addProperty("email", email);
        // The name block is added only when a part is given; a missing part is stored inside it as
        // JSON null.
        if (firstName != null || lastName != null) {
            JsonObject name = new JsonObject();
            name.addProperty("first", firstName);
            name.addProperty("last", lastName);
            target.json.add("name", name);
        }
        return target;
    }

    public JsonObject apiFormat() {
        // Returns the internal JsonObject itself, not a copy, so changes to it change this target.
        return json;
    }
}
