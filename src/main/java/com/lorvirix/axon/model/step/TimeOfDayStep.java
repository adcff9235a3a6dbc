/*
 * Exposes a time of day question's default hour and minute as two separate numbers read from the
 * backing instance, and tags answers with the c_time_of_day response type; the placeholder comes
 * from QuestionStep.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class TimeOfDayStep extends QuestionStep {

    public TimeOfDayStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Number getDefaultHour() {
        return instance.numberValueWithPropertyName("c_default_hour");
    }

    public Number getDefaultMinute() {
        return instance.numberValueWithPropertyName("c_default_minute");
    }

    @Override
    public String getResponseType() {
        return "c_time_of_day";
    }
}
