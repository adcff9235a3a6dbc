/*
 * Continuous-scale step model. Each getter reads one property of the instance: numbers as Number,
 * descriptions as strings and images as file values. The response type is c_continuous_scale.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.FilePropertyValue;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class ContinuousScaleStep extends Step {

    public ContinuousScaleStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Returned as stored, with no check here that it lies between the minimum and the maximum.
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

    public Number getFractionDigit() {
        return instance.numberValueWithPropertyName("c_fraction_digits");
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

    public FilePropertyValue getMinimumImage() {
        // Read again on every call rather than cached.
        return instance.fileValueWithPropertyName("c_minimum_image");
    }

    public FilePropertyValue getMaximumImage() {
        return instance.fileValueWithPropertyName("c_maximum_image");
    }

    @Override
    public String getResponseType() {
        return "c_continuous_scale";
    }
}
