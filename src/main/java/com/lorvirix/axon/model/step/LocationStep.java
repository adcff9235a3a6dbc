/*
 * Location question step with the response type c_location.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class LocationStep extends QuestionStep {

    public LocationStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public boolean useCurrentLocation() {
        // True only when c_use_current_location is explicitly true. An absent value gives false.
        return Boolean.TRUE.equals(instance.booleanValueWithPropertyName("c_use_current_location"));
    }

    @Override
    public String getResponseType() {
        return "c_location";
    }
}
