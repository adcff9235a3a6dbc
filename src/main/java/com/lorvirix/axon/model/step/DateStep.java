/*
 * A question step that reads calendar, default, minimum and maximum date settings from its
 * instance and reports either a date-only or a date-and-time response type.
 */
package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.Date;

public class DateStep extends QuestionStep {

    public DateStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public String getCalendar() {
        return instance.stringValueWithPropertyName("c_calendar");
    }

    public Date getDefaultDate() {
        return instance.dateValueWithPropertyName("c_default_date");
    }

    public Date getMaximumDate() {
        return instance.dateValueWithPropertyName("c_maximum_date");
    }

    public Date getMinimumDate() {
        return instance.dateValueWithPropertyName("c_minimum_date");
    }

    @Override
    public String getResponseType() {
        // When "c_date_only" is true the response type is "c_date", otherwise it is "c_datetime".
        return isDateOnly() ? "c_date" : "c_datetime";
    }

    public boolean isDateOnly() {
        return instance.booleanValueWithPropertyName("c_date_only");
    }
}
