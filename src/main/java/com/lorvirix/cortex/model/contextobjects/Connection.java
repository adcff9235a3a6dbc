/*
 * Holds a connection parsed from a server JSON object, adding target, state, context, token and
 * expiry to the base instance fields. Construction goes through the base constructor, which calls
 * the overridden updateWithAttributes, so the connection fields are filled before this
 * constructor's body runs. synchronizeObjectWithParameters refetches the connection by Id and
 * merges the fetched non-null fields into this one. thumbnailWithCallback hands back a held bitmap
 * or asks the API client for the creator's or target's image.
 */
package com.lorvirix.cortex.model.contextobjects;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.model.ConnectionState;
import com.lorvirix.cortex.model.ConnectionTarget;
import com.lorvirix.cortex.model.DataSource;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.Date;

import org.koin.java.KoinJavaComponent;

/**
 * Holds information about a connection.
 */

public class Connection extends ObjectInstance {

    public ConnectionTarget target;
    public ConnectionState state;
    public Reference context;
    public String token;
    public Date expiresAt;

    /**
     * Checked first by thumbnailWithCallback; when set, no request is made.
     */
    public Bitmap thumbnail;

    /**
     * The super call already parses the fields declared here; giving them initializers would reset
     * those parsed values once super returns.
     */
    public Connection(JsonObject jsonObject, CortexParser cortexParser) {
        super(jsonObject, cortexParser);
    }

    /**
     * Copies each field only when the fetched connection has a non-null value, so a partial
     * response keeps the current values.
     */
    private void updateWithConnection(Connection connection) {
        this.object = connection.object == null ? this.object : connection.object;
        this.creator = connection.creator == null ? this.creator : connection.creator;
        this.created = connection.created == null ? this.created : connection.created;
        this.target = connection.target == null ? this.target : connection.target;
        this.state = connection.state == null ? this.state : connection.state;
        this.context = connection.context == null ? this.context : connection.context;
        this.token = connection.token == null ? this.token : connection.token;
        this.expiresAt = connection.expiresAt == null ? this.expiresAt : connection.expiresAt;
        this.access = connection.access == null ? this.access : connection.access;
    }

    public Reference getContext() {
        return context;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public ConnectionState getState() {
        return state;
    }

    public ConnectionTarget getTarget() {
        return target;
    }

    public String getToken() {
        return token;
    }

    /**
     * Merges only when a connection came back without a fault; the callback still gets the fetched
     * connection and the fault either way.
     */
    public void synchronizeObjectWithParameters(APIParameters parameters, @NonNull ObjectFaultCallback<Connection> objectFaultCallback) {
        KoinJavaComponent.<APIClient>get(APIClient.class)
                .getConnectionById(this.Id, parameters, (connectionObjectInstance, fault) -> {
                    if (connectionObjectInstance != null && fault == null) {
                        updateWithConnection(connectionObjectInstance);
                    }
                    if (objectFaultCallback != null) {
                        objectFaultCallback.call(connectionObjectInstance, fault);
                    }
                });


    }

    public void thumbnailWithCallback(@NonNull BitmapCallbackBlock callback) {

        if (thumbnail != null) {
            callback.call(thumbnail, DataSource.Cache, null);
            return;
        }

        APIClient api = KoinJavaComponent.get(APIClient.class);

        // A present token keys the thumbnail request; without one the Id's string form is used
        // instead.
        if (token != null) {

            if (token == null) {
                callback.call(null, DataSource.None, null);
            } else if (this.target.isTargetingCurrentUser()) {
                api.getConnectionCreatorThumbnail(token, callback);
            } else {
                api.getConnectionTargetThumbnail(token, callback);
            }

        } else {
            if (this.target.isTargetingCurrentUser()) {
                api.getConnectionCreatorThumbnail(Id.stringRepresentation(), callback);
            } else {
                api.getConnectionTargetThumbnail(Id.stringRepresentation(), callback);
            }
        }
    }

    @Override
    public void updateWithAttributes(JsonObject jsonObject, CortexParser cortexParser) {

        // Base fields and properties are parsed first, then the connection keys are read from the
        // same JSON.
        super.updateWithAttributes(jsonObject, cortexParser);

        this.target = cortexParser.parse(jsonObject, "target", ConnectionTarget.class);
        // The state arrives as an integer and is mapped to a ConnectionState.
        this.state = ConnectionState.getConnectionState(cortexParser.parse(jsonObject, "state", Integer.class));

        this.context = cortexParser.parse(jsonObject, "context", Reference.class);
        this.token = cortexParser.parse(jsonObject, "token", String.class);

        this.expiresAt = cortexParser.parse(jsonObject, "expiresAt", Date.class);

    }
}
