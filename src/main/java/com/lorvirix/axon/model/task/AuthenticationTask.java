/*
 * Wraps an authentication task's instance as a Task, adding nothing beyond the base class.
 */
package com.lorvirix.axon.model.task;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class AuthenticationTask extends Task {
    public AuthenticationTask(@NonNull ObjectInstance instance) {
        super(instance);
    }
}
