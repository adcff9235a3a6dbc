/*
 * Completion step model with two flags read from the instance and the response type c_completion.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class CompletionStep extends Step {

    public CompletionStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public boolean getSuccess() {
        // Only an explicit Boolean.TRUE gives true, so a missing or null value reads as false.
        return Boolean.TRUE.equals(instance.booleanValueWithPropertyName("c_success"));
    }

    public boolean getVisible() {
        // Same rule as getSuccess: absent means false.
        return Boolean.TRUE.equals(instance.booleanValueWithPropertyName("c_visible"));
    }

    @Override
    public String getResponseType() {
        return "c_completion";
    }
}
