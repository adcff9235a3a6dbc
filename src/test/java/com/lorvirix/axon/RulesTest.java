/*
 * Pins down two pure rules without the backend. The first is the TaskManager check of whether a
 * completed task is available again at a given time, under each schedule type and value. The
 * second is UserNotificationManager.nextTimeOfDay, which turns an "HH:mm" time and a reference
 * instant into the next matching instant in milliseconds.
 */
package com.lorvirix.axon;

import static com.lorvirix.axon.managers.TaskManager.checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue;
import static com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarDay;
import static com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarMonth;
import static com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeDay;
import static com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeHour;
import static com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeOneTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvirix.axon.managers.notification.UserNotificationManager;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

/** The rules under the jobs: when a done task opens again, and when a reminder fires next. */
public class RulesTest {

    /**
     * Builds a local-time Date in a fixed year. clear() zeroes seconds and milliseconds first, so
     * comparisons at whole minutes are exact.
     */
    static Date at(int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, month, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void aDoneTaskOpensAgainAfterItsScheduleValue() {
        // Every case below counts from a completion at 10:00, each with its closed and open
        // boundary.
        Date done = at(Calendar.JANUARY, 15, 10, 0);
        // Hour rule, value 2: the task is still closed at 12:59 the same day and open from 13:00.
        assertFalse(checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(done, at(Calendar.JANUARY, 15, 12, 59), TaskFlowScheduleTypeHour, 2));
        assertTrue(checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(done, at(Calendar.JANUARY, 15, 13, 0), TaskFlowScheduleTypeHour, 2));
        // Day rule, value 1: the task is closed at 10:59 the next day and open from 11:00.
        assertFalse(checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(done, at(Calendar.JANUARY, 16, 10, 59), TaskFlowScheduleTypeDay, 1));
        assertTrue(checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(done, at(Calendar.JANUARY, 16, 11, 0), TaskFlowScheduleTypeDay, 1));
        // Calendar day rule: the task opens at the next midnight whatever the hour of completion,
        // so 23:59 the same day is still closed.
        assertFalse(checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(done, at(Calendar.JANUARY, 15, 23, 59), TaskFlowScheduleTypeCalendarDay, 1));
        assertTrue(checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(done, at(Calendar.JANUARY, 16, 0, 0), TaskFlowScheduleTypeCalendarDay, 1));
        // Calendar month rule: the task stays closed through the last hour of the month and opens
        // at midnight on the first of the next month.
        assertFalse(checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(done, at(Calendar.JANUARY, 31, 23, 0), TaskFlowScheduleTypeCalendarMonth, 1));
        assertTrue(checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(done, at(Calendar.FEBRUARY, 1, 0, 0), TaskFlowScheduleTypeCalendarMonth, 1));
        // One-time rule: the task never reopens, even many months later.
        assertFalse(checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(done, at(Calendar.DECEMBER, 1, 0, 0), TaskFlowScheduleTypeOneTime, 1));
    }

    @Test
    public void aReminderFiresAtItsNextTimeOfDay() {
        // 08:30 is before 09:00, so the answer is 09:00 the same day. Exactly 09:00 counts as
        // passed and gives the next day. 21:15 is past 20:00, so the answer is 20:00 the next day.
        assertEquals(at(Calendar.JANUARY, 15, 9, 0).getTime(), UserNotificationManager.nextTimeOfDay("09:00", at(Calendar.JANUARY, 15, 8, 30).getTime()));
        assertEquals(at(Calendar.JANUARY, 16, 9, 0).getTime(), UserNotificationManager.nextTimeOfDay("09:00", at(Calendar.JANUARY, 15, 9, 0).getTime()));
        assertEquals(at(Calendar.JANUARY, 16, 20, 0).getTime(), UserNotificationManager.nextTimeOfDay("20:00", at(Calendar.JANUARY, 15, 21, 15).getTime()));
    }
}
