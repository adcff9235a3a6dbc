/*
 * Integer-scale step model. It reads the bounds, step size, default, descriptions and vertical
 * flag from the instance, with the response type c_integer_scale.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class IntegerScaleStep extends Step {

    public IntegerScaleStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Every number comes back as a Number, so the caller chooses how to turn it into an integer.
     */
    public Number getDefaultValue() {
        return instance.numberValueWithPropertyName("c_default");
    }

    public Number getMinimumValue() {
        return instance.numberValueWithPropertyName("c_minimum");
    }

    public Number getMaximumValue() {
        return instance.numberValueWithPropertyName("c_maximum");
    }

    public Number getStepSize() {
        return instance.numberValueWithPropertyName("c_step_size");
    }

    public String getMinimumDescription() {
        return instance.stringValueWithPropertyName("c_minimum_description");
    }

    public String getMaximumDescription() {
        return instance.stringValueWithPropertyName("c_maximum_description");
    }

    public boolean getPresentationStyleVertical() {
        // Only an explicit true gives true, so an absent c_vertical reads as false.
        return Boolean.TRUE.equals(instance.booleanValueWithPropertyName("c_vertical"));
    }

    @Override
    public String getResponseType() {
        return "c_integer_scale";
    }
}
