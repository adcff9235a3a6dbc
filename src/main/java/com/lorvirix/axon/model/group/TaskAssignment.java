/*
 * Reads a group task assignment from its Cortex instance. Dates, task and group come straight from
 * properties. The schedule string and the flow-rule types are mapped onto enums, and unmatched
 * values fall to a catch-all constant. Flow rules and the reminder are nested documents; they are
 * read into FlowRule wrappers and into a TaskNotification, which UserNotificationManager turns
 * into repeating alarms. Each getter reads the instance afresh, so nothing is cached between
 * calls.
 */
package com.lorvirix.axon.model.group;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.managers.notification.TaskNotification;
import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A task as assigned to a group (c_group_task): when it is open, how often it repeats, which other
 * tasks it waits for (flow rules) and the reminder to show when it is ready.
 */
public class TaskAssignment extends AxonObject {

    public enum TaskScheduleType {
        TaskFlowScheduleTypeOneTime, TaskFlowScheduleTypeHour, TaskFlowScheduleTypeDay, TaskFlowScheduleTypeCalendarDay,
        TaskFlowScheduleTypeCalendarWeek, TaskFlowScheduleTypeCalendarMonth, TaskFlowScheduleTypeAlwaysAvailable
    }

    public enum FlowRuleType {
        FlowRuleTypePartialComplete, FlowRuleTypeCompletionFailure, FlowRuleTypeCompletionSuccess, FlowRuleTypeNotDefined
    }

    /**
     * One entry of c_flow_rules: the task this one depends on and how.
     */
    public static class FlowRule {
        /**
         * The document's properties by name; a missing property makes the getters return null.
         */
        public final Map<String, PropertyInstance> values;

        public FlowRule(Map<String, PropertyInstance> values) {
            this.values = values;
        }

        @Nullable
        public Reference getDependency() {
            PropertyInstance dependency = values.get("c_dependency");
            // The cast assumes c_dependency holds a reference, and the one below assumes c_type
            // holds a string.
            return dependency == null ? null : (Reference) dependency.getValue();
        }

        @Nullable
        public String getType() {
            PropertyInstance type = values.get("c_type");
            return type == null ? null : (String) type.getValue();
        }
    }

    public TaskAssignment(@NonNull ObjectInstance instance) {
        super(instance);
    }

    public Reference getTask() {
        return instance.referenceValueWithPropertyName("c_task");
    }

    public Reference getGroup() {
        return instance.referenceValueWithPropertyName("c_group");
    }

    public Date getStartDate() {
        return instance.dateValueWithPropertyName("c_start_date");
    }

    public Date getEndDate() {
        return instance.dateValueWithPropertyName("c_end_date");
    }

    @NonNull
    public List<FlowRule> getRules() {
        // Returns a new list on every call; a missing c_flow_rules gives an empty list, not null.
        List<FlowRule> rules = new ArrayList<>();
        List<PropertyInstance> values = (List<PropertyInstance>) instance.valueForPropertyWithName("c_flow_rules");
        if (values != null) {
            for (PropertyInstance value : values) {
                rules.add(new FlowRule((Map<String, PropertyInstance>) value.getValue()));
            }
        }
        return rules;
    }

    public boolean hasFlowRules() {
        // Builds the whole list just to test it, so it costs as much as getRules.
        return !getRules().isEmpty();
    }

    public TaskScheduleType getSchedule() {
        // Matches exact lowercase strings; a missing, null or unknown c_schedule, such as "weekly"
        // or "Day", yields TaskFlowScheduleTypeAlwaysAvailable.
        String schedule = instance.stringValueWithPropertyName("c_schedule");
        if ("one_time".equals(schedule)) return TaskScheduleType.TaskFlowScheduleTypeOneTime;
        if ("hour".equals(schedule)) return TaskScheduleType.TaskFlowScheduleTypeHour;
        if ("day".equals(schedule)) return TaskScheduleType.TaskFlowScheduleTypeDay;
        if ("calendar_day".equals(schedule)) return TaskScheduleType.TaskFlowScheduleTypeCalendarDay;
        if ("calendar_week".equals(schedule)) return TaskScheduleType.TaskFlowScheduleTypeCalendarWeek;
        if ("calendar_month".equals(schedule)) return TaskScheduleType.TaskFlowScheduleTypeCalendarMonth;
        return TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable;
    }

    public Number getScheduleValue() {
        return instance.numberValueWithPropertyName("c_schedule_value");
    }

    public static FlowRuleType typeFromString(String type) {
        // Null or any unlisted string, such as "partial", gives FlowRuleTypeNotDefined.
        if ("partial_complete".equals(type)) return FlowRuleType.FlowRuleTypePartialComplete;
        if ("completion_failure".equals(type)) return FlowRuleType.FlowRuleTypeCompletionFailure;
        if ("completion_success".equals(type)) return FlowRuleType.FlowRuleTypeCompletionSuccess;
        return FlowRuleType.FlowRuleTypeNotDefined;
    }

    /**
     * The reminder (c_notification): its message, the times of day ("HH:mm") it fires and the days
     * it skips between firings. Null when the assignment has none.
     */
    @Nullable
    public TaskNotification getNotification() {
        // The cast assumes c_notification is a document; null means the assignment has no
        // reminder.
        Map<String, PropertyInstance> notification = (Map<String, PropertyInstance>) instance.valueForPropertyWithName("c_notification");
        if (notification == null) {
            return null;
        }
        // Without c_times the list stays empty, so the notification manager's loop over times sets
        // no alarm for this task.
        List<String> times = new ArrayList<>();
        PropertyInstance timesValue = notification.get("c_times");
        if (timesValue != null) {
            for (PropertyInstance time : (List<PropertyInstance>) timesValue.getValue()) {
                times.add((String) time.getValue());
            }
        }
        PropertyInstance message = notification.get("c_message");
        // A missing c_skip_days counts as 0, so the reminder repeats daily; a value of 2 would
        // make it fire every third day.
        PropertyInstance skipDays = notification.get("c_skip_days");
        // The task id is the string form of the c_task reference's id; a missing message stays
        // null.
        return new TaskNotification(getTask().getId().stringRepresentation(), message == null ? null : (String) message.getValue(),
                skipDays == null ? 0 : ((Number) skipDays.getValue()).intValue(), times);
    }
}
