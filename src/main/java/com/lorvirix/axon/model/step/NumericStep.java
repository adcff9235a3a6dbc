/*
 * A question step exposing numeric bounds, a unit label and a decimal flag, with a numeric
 * response type.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class NumericStep extends QuestionStep {

    public NumericStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Number getMaximum() {
        return instance.numberValueWithPropertyName("c_maximum");
    }

    public Number getMinimum() {
        return instance.numberValueWithPropertyName("c_minimum");
    }

    public String getUnits() {
        return instance.stringValueWithPropertyName("c_unit");
    }

    public boolean useDecimal() {
        // The decimal flag is read from the boolean "c_style" property, not from a property named
        // for decimals.
        return instance.booleanValueWithPropertyName("c_style");
    }

    @Override
    public String getResponseType() {
        return "c_numeric";
    }
}
