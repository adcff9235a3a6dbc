/*
 * Form section step whose response type is an empty string rather than a c_ name.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class FormSectionStep extends Step {

    public FormSectionStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @Override
    public String getResponseType() {
        return "";
    }
}
