/*
 * A question step with no extra properties of its own, differing from its parent only by reporting
 * a boolean response type.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.io.Serializable;

public class BooleanStep extends QuestionStep implements Serializable {

    public BooleanStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @Override
    public String getResponseType() {
        return "c_boolean";
    }
}
