/*
 * Describes a duration question with a fixed hour list from 0 to 23 and a minute list built from
 * stepSize. The body maps picker positions to values through getSelectedHour and
 * getSelectedMinute, and maps defaultInterval, given in seconds, to starting positions.
 * minuteValues is filled only by setStepSize; until that runs, the list is empty and
 * getMinutePickerMax returns −1.
 */
package com.lorvirix.axon.model.researchstack.steps.time.interval;

import java.util.ArrayList;
import java.util.Iterator;

import org.researchstack.backbone.step.QuestionStep;

/**
 * Time interval question step, with hours and minutes set separately.
 */
public class RSTimeIntervalStep extends QuestionStep {

    /**
     * This array is static, so every instance shares it. Because the list starts at 0, an hour's
     * position equals its value.
     */
    public static String[] hourValues = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19", "20", "21", "22", "23"
    };

    /**
     * Each call to setStepSize appends to this list rather than replacing its contents.
     */
    public ArrayList<Integer> minuteValues = new ArrayList<>();

    public int defaultInterval = 0;
    /**
     * Assigning this field directly does not fill minuteValues; only setStepSize does.
     */
    public int stepSize = 1;

    public RSTimeIntervalStep(String identifier) {
        super(identifier);
    }

    @Override
    public Class<?> getStepBodyClass() {
        return RSTimeIntervalBody.class;
    }

    public int getDefaultInterval() {
        return defaultInterval;
    }

    public int getStepSize() {
        return stepSize;
    }

    public void setDefaultInterval(Number defaultInterval) {
        this.defaultInterval = defaultInterval.intValue();
    }

    public void setStepSize(Number stepSize) {
        this.stepSize = stepSize.intValue();
        // For example, 15 gives 60 / 15 = 4 entries: 0, 15, 30 and 45. A stepSize of 25 gives 2
        // entries, 0 and 25. A stepSize of 0 throws ArithmeticException.
        int size = 60 / this.stepSize;
        int i = 0;
        for (int index = 0; index < size; index++) {
            this.minuteValues.add(i);
            i += this.stepSize;
        }
    }

    public int getHourPickerMin() {
        return 0;
    }

    public int getHourPickerMax() {
        return hourValues.length - 1; // total hours - 1
    }

    public int getMinutePickerMin() {
        return 0;
    }

    public int getMinutePickerMax() {
        return minuteValues.size() - 1; // total minute values - 1
    }

    public int getSelectedHour(int position) {
        return Integer.parseInt(hourValues[position]);
    }

    public int getSelectedMinute(int position) {
        return minuteValues.get(position);
    }

    public int getDefaultHourPosition() {
        // Integer division drops the remainder, for example 5400 / 3600 = 1, and the result is
        // used directly as the picker position.
        int hour = defaultInterval / (60 * 60);

        if (defaultInterval < 3600) {
            hour = 0;
        }
        return hour;
    }

    public int getDefaultMinutePosition() {
        // Required a 0 check for a default interval of 0
        if (defaultInterval == 0) {
            return 0;
        }

        // This is the minutes past the hour. It returns a position
        // only when it equals a list entry, otherwise 0. For example, 1800 gives 30, which
        // is position 2 with stepSize 15.
        int minutes = (defaultInterval / 60) % 60;
        for (int min : minuteValues) {
            if (min == minutes) {
                return minuteValues.indexOf(min);
            }
        }
        return 0;
    }

    public String[] getHourPickerValues() {
        return hourValues;
    }

    public String[] getMinutePickerStringValues() {
        // The values are converted in list order, so array index i matches minuteValues position
        // i.
        String[] values = new String[minuteValues.size()];
        Iterator<Integer> iterator = minuteValues.iterator();
        for (int i = 0; i < values.length; i++) {
            values[i] = iterator.next().toString();
        }

        return values;
    }
}
