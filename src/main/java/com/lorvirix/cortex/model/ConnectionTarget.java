/*
 * Reads a connection's target account reference and email from JSON. It also tells whether the
 * target is the current user, who is looked up through Koin's SessionInfo at the moment of asking.
 */
package com.lorvirix.cortex.model;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;

import org.koin.java.KoinJavaComponent;

/**
 * Whom a connection is for: {"account": reference, "email": ..}. The account is absent while an
 * email invitee has no account yet.
 */
public class ConnectionTarget {

    public final Reference account;
    public final String email;

    public ConnectionTarget(JsonObject attributes, CortexParser parser) {
        this.account = parser.parse(attributes, "account", Reference.class);
        this.email = parser.parse(attributes, "email", String.class);
    }

    public ObjectId targetedId() {
        // Null when the JSON had no account.
        return account == null ? null : account.getId();
    }

    public boolean isTargetingCurrentUser() {
        Account user = KoinJavaComponent.get(SessionInfo.class).getCurrentUser();
        // False when nobody is signed in or the target has no account, since equals(null) is
        // false.
        return user != null && user.getId().equals(targetedId());
    }
}
