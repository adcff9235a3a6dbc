/*
 * Exposes a time interval question's default interval and step size, read from the backing
 * instance on each call, and tags answers with the c_time_interval response type; the placeholder
 * comes from QuestionStep.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class TimeIntervalStep extends QuestionStep {

    public TimeIntervalStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Number getDefaultInterval() {
        return instance.numberValueWithPropertyName("c_default_interval");
    }

    public Number getStepSize() {
        return instance.numberValueWithPropertyName("c_step_size");
    }

    @Override
    public String getResponseType() {
        return "c_time_interval";
    }
}
