package com.lorvirix.axon.model;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * A study participant without an account (c_public_user); its id is the public user token.
 */
public class PublicUser extends AxonObject implements Cloneable {

    public PublicUser(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @Override
    public PublicUser clone() {
        return new PublicUser(instance);
    }
}
