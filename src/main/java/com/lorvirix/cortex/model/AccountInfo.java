/*
 * Holds immutable account fields and turns them into the JSON body for registering or updating an
 * account; apiFormat builds a new JsonObject on every call.
 */
package com.lorvirix.cortex.model;

import com.google.gson.JsonObject;

/**
 * The account fields sent to register or update an account. Null fields are left out of the body.
 */
public class AccountInfo {

    public final String firstName, lastName, email, password, mobile;
    public final Gender gender;

    public AccountInfo(String firstName, String lastName, String email, String password, String mobile, Gender gender) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.mobile = mobile;
        this.gender = gender;
    }

    /**
     * @return e.g. {"name":{"first":"Ann","last":"Lee"},"email":"ann@x.org","password":"..","gender":"f"}
     */
    public JsonObject apiFormat() {
        JsonObject json = new JsonObject();
        // The name object appears when at least one part is set, and a missing part is still added
        // inside it as JSON null: with only firstName "Ann" it is {"first":"Ann","last":null}.
        if (firstName != null || lastName != null) {
            JsonObject name = new JsonObject();
            name.addProperty("first", firstName);
            name.addProperty("last", lastName);
            json.add("name", name);
        }
        json.addProperty("email", email);
        json.addProperty("password", password);
        json.addProperty("mobile", mobile);
        if (gender != null) {
            // Sent as the one-letter code, e.g. Female becomes "f".
            json.addProperty("gender", Gender.stringFromGender(gender, false));
        }
        return json;
    }
}
