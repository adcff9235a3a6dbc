/*
 * Holds the settings of a date or date-and-time question: a calendar type, a date-only flag, a
 * default date and optional lower and upper bounds. The bounds pass through
 * AxonUtils.changeTimezoneToLocale when they are set, while the default date is stored exactly as
 * given. getStepBodyClass ties the step to RSDatetimeBody, which reads these values to seed and
 * limit its pickers.
 */
package com.lorvirix.axon.model.researchstack.steps.time.date;

import androidx.annotation.Nullable;

import com.lorvirix.axon.utils.AxonUtils;

import java.util.Date;

import org.researchstack.backbone.step.QuestionStep;

/**
 * Date/time question step that also includes a "maxDate" property, to define
 * the maximum date available to be chosen by user.
 */
public class RSDateTimeStep extends QuestionStep {

    public String calendarType;
    public boolean dateOnly;
    public Date defaultDate;
    public Date minDate;
    public Date maxDate;

    public RSDateTimeStep(String identifier) {
        super(identifier);
    }

    public String getCalendarType() {
        return calendarType;
    }

    public void setCalendarType(String calendarType) {
        this.calendarType = calendarType;
    }

    public boolean getDateOnly() {
        return dateOnly;
    }

    public void setDateOnly(boolean dateOnly) {
        this.dateOnly = dateOnly;
    }

    public Date getDefaultDate() {
        return defaultDate;
    }

    public void setDefaultDate(Date defaultDate) {
        this.defaultDate = defaultDate;
    }

    @Nullable
    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(@Nullable Date minDate) {
        // The getter returns the converted value from AxonUtils.changeTimezoneToLocale, not the
        // argument passed here; setMaxDate below works the same way.
        this.minDate = AxonUtils.changeTimezoneToLocale(minDate);
    }

    @Nullable
    public Date getMaxDate() { return this.maxDate; }

    public void setMaxDate(@Nullable Date maxDate) {
        this.maxDate = AxonUtils.changeTimezoneToLocale(maxDate);
    }

    @Override
    public Class<?> getStepBodyClass() {
        // The step framework uses this class to build the view for the step, so this is where the
        // date and time pickers come from.
        return RSDatetimeBody.class;
    }
}
