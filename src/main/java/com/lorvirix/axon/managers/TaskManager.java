/*
 * Fetches the current user's tasks and filters them down to those that are ready now.
 * fetchUserTasks sets the shared fetching flag and picks either the logged-in account or the
 * public user token as the entity. It then downloads the group's task assignments and passes them
 * through a chain of listeners. The chain first applies the step, rule and date checks, then drops
 * tasks still being uploaded, then runs asynchronous dependency checks, and last runs asynchronous
 * schedule checks. Each stage hands its surviving tasks and their rules, keyed by task id string,
 * to the next stage. The run ends with every survivor marked ready, notifications scheduled and an
 * end notification posted, or with a fault notification. entityId, entityRequiresPublicAccess and
 * groupId are set during a fetch and shape every task response query that follows.
 */
package com.lorvirix.axon.managers;

import android.content.BroadcastReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.lorvirix.axon.AxonObjectFactory;
import com.lorvirix.axon.AxonSessionInfo;
import com.lorvirix.axon.callbacks.GroupTasksFlowRulesCallback;
import com.lorvirix.axon.callbacks.ObjectInstanceListParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectInstanceParseResponseCallback;
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.callbacks.ObjectsListOrFaultCallback;
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException;
import com.lorvirix.axon.exceptions.ObjectCreationException;
import com.lorvirix.axon.managers.notification.UserNotificationManager;
import com.lorvirix.axon.model.group.Group;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.task.ConsentTask;
import com.lorvirix.axon.model.task.EligibilityTask;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.axon.model.task.TaskState;
import com.lorvirix.axon.model.task.active.ActiveTask;
import com.lorvirix.axon.response.TaskResponse;
import com.lorvirix.axon.utils.AxonAssert;
import com.lorvirix.axon.utils.AxonUtils;
import com.lorvirix.cortex.api.APIClient;
import com.lorvirix.cortex.api.APIParameterFactory;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.localnotifications.NotificationCenter;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.BaseInstance;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.PropertyInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;
import com.squareup.okhttp.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.koin.java.KoinJavaComponent;

/**
 * Implements UserTaskManager and owns the state of a single fetch at a time: the fetching flag,
 * the entity whose responses are queried and the group found in the rules.
 */
public class TaskManager implements UserTaskManager {

    /**
     * Read only inside the schedule check. When true, an eligibility or consent task whose latest
     * completed response did not succeed passes without a time check.
     */
    public boolean includeNonSucceededEligibilityAndConsentTasksInResults = false;
    /**
     * Set true by setStartFetchingTasks and set false by both finish methods. While true,
     * fetchUserTasks does nothing. Once false, pending dependency and schedule callbacks drop
     * their results. Volatile makes a write from one thread visible to callbacks that run on
     * another.
     */
    public volatile boolean fetching = false;
    /**
     * Holds the account id or the public user id, depending on the branch fetchUserTasks takes.
     * listTaskResponsesInfo throws through AxonAssert while it is still null.
     */
    public ObjectId entityId;
    /**
     * True only for the public user branch. It selects the public route and the c_public_user key
     * instead of c_account in response queries.
     */
    public boolean entityRequiresPublicAccess;
    /**
     * Taken from the first rule that has a group and then added as a c_group filter to response
     * queries. Nothing here clears it, so later queries keep the last value found.
     */
    public ObjectId groupId;
    /**
     * True while downloadPublicInformation runs. It is reset on the request fault, the parse fault
     * and the success path.
     */
    public final AtomicBoolean isStudyInformationDownloadInProgress = new AtomicBoolean(false);

    public final CortexUtils cortexUtils;
    public final CortexParser cortexParser;
    public final AxonSessionInfo sessionInfo;
    public final APIClient apiClient;
    public final AxonObjectFactory objectFactory;
    public final UserNotificationManager userTaskNotificator;
    /**
     * First listener of the chain, passed to both download methods. A download fault ends the
     * fetch straight away.
     */
    public GroupTasksFlowRulesCallback onGroupTasksFlowReceived = new GroupTasksFlowRulesCallback() { //When this callback receive rules and tasks, apply filter to it using basic rules
        @Override
        public void onFault(@NonNull Fault fault) {
            setFetchingTaskFinishedWithFault(fault);
        }

        @Override
        public void onResult(List<Task> tasks, List<TaskAssignment> rules) {
            // Runs synchronously and calls onBasicFiltersAppliedToTasks before it returns.
            processTasksFilteringBasicRules(tasks, rules, onBasicFiltersAppliedToTasks);
        }
    };

    /**
     * Second stage: it records the group, drops uploading tasks and starts the dependency check.
     */
    public TasksFilterListener onBasicFiltersAppliedToTasks = new TaskFilter() {
        @Override
        public void onTasksFiltered(@NonNull List<Task> tasks, @NonNull Map<String, TaskAssignment> rulesByTaskId) {
            // An empty list still counts as success, so observers receive an end notification with
            // no tasks.
            if(tasks.size() == 0){ //no tasks received
                setFetchingTaskFinishedWithSuccess(tasks, rulesByTaskId);
            } else { //found some tasks after filters were applied, apply depedencies flow rules filter
                // The map is a HashMap, so when rules carry different groups, which group wins is
                // not fixed by any order.
                for (TaskAssignment rule: rulesByTaskId.values()) {
                    if(rule.getGroup() != null) {
                        groupId = rule.getGroup().getId();
                        break;
                    }
                }

                // Runs before the dependency lookups so that no query is sent for a task whose
                // response is still uploading. Removed tasks are marked not ready.
                removeTasksAlreadyUploadingByResponseUploader(tasks);
                // Asynchronous: onDependenciesFilterApplied is called only after every lookup has
                // returned, or onFault is called instead.
                filterTasksByFlowRuleDependencies(tasks, rulesByTaskId, onDependenciesFilterApplied);
            }
        }
    };
    /**
     * Third stage: it drops uploading tasks once more and starts the schedule check.
     */
    public TasksFilterListener onDependenciesFilterApplied = new TaskFilter() {
        @Override
        public void onTasksFiltered(@NonNull List<Task> tasks, @NonNull Map<String, TaskAssignment> rulesByTaskId) {
            if(tasks.size() == 0){ //no tasks received
                setFetchingTaskFinishedWithSuccess(tasks, rulesByTaskId);
            } else { //found some tasks after filters were applied, apply schedule time filter
                // The dependency lookups are network calls, so an upload may have started while
                // they were pending. This second pass removes those tasks too.
                removeTasksAlreadyUploadingByResponseUploader(tasks);
                filterTasksByScheduleTime(tasks, rulesByTaskId, onScheduleTimeFilterApplied);
            }
        }
    };
    /**
     * Last stage: every task that remains is declared ready.
     */
    public TasksFilterListener onScheduleTimeFilterApplied = new TaskFilter() {
        @Override
        public void onTasksFiltered(@NonNull List<Task> tasks, @NonNull Map<String, TaskAssignment> rulesByTaskId) {
            setFetchingTaskFinishedWithSuccess(tasks, rulesByTaskId);
        }
    };

    /**
     * Carries the start, end and fault notifications that observers register for through
     * addObserverToAllNotifications.
     */
    public final NotificationCenter notificationCenter;

    /**
     * Only stores its collaborators. No request is made until fetchUserTasks or another public
     * method is called.
     */
    public TaskManager(AxonSessionInfo sessionInfo, APIClient apiClient, AxonObjectFactory objectFactory,
                       UserNotificationManager userTaskNotificator, CortexUtils cortexUtils, CortexParser cortexParser,
                       NotificationCenter notificationCenter) {
        this.sessionInfo = sessionInfo;
        this.apiClient = apiClient;
        this.objectFactory = objectFactory;
        this.userTaskNotificator = userTaskNotificator;
        this.cortexUtils = cortexUtils;
        this.cortexParser = cortexParser;
        this.notificationCenter = notificationCenter;
    }

    ///Checks if the TaskRule scheduling value is big enough to be tested using the TaskRule's schedule type
    private boolean checkIfFlowRuleScheduleTypeNeedsToBeValidated(@NonNull TaskAssignment assignment) {
        boolean result = false;
        switch (assignment.getSchedule()) {
            case TaskFlowScheduleTypeOneTime:
                result = true;
                break;
            case TaskFlowScheduleTypeHour:
            case TaskFlowScheduleTypeDay:
            case TaskFlowScheduleTypeCalendarDay:
            case TaskFlowScheduleTypeCalendarWeek:
            case TaskFlowScheduleTypeCalendarMonth:
                result = assignment.getScheduleValue() != null && assignment.getScheduleValue().intValue() > 0;
                break;
            default:
                break;
        }

        return result;
    }

    ///Compares now() date with a base date to check if enough time has passed to consider it available or not
    /// based on a given schedule type
    public static boolean checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue(@NonNull Date baseDate,
                                                                                                    @NonNull Date targetDate,
                                                                                                    @NonNull TaskAssignment.TaskScheduleType scheduleType,
                                                                                                    @NonNull Number scheduleValue) {
        // hours is truncated toward zero, so a gap of 3h59m counts as 3 hours.
        long diff = targetDate.getTime() - baseDate.getTime();
        long hours = TimeUnit.MILLISECONDS.toHours(diff);

        // Both sides are cut to local midnight, so calendar rules compare whole days and ignore
        // the time of day.
        Calendar shouldBeCompletedOn = getDateCalendarWithoutHours(targetDate);
        // The extra millisecond makes after() true when the target day equals the boundary day.
        // Example: CalendarDay with value 1 and a submission on Monday at 23:00 gives a boundary
        // of Tuesday 00:00. A target on Tuesday becomes Tuesday 00:00:00.001, which is after the
        // boundary, so the task is available all of Tuesday.
        shouldBeCompletedOn.add(Calendar.MILLISECOND, 1);

        Calendar submitDate = getDateCalendarWithoutHours(baseDate);

        switch (scheduleType) {
            case TaskFlowScheduleTypeHour:
                // Strictly greater: with value 3 and a submission at 10:00, the task is still
                // unavailable at 13:59 because the gap is 3 hours. At 14:00 the gap is 4 hours and
                // the check succeeds.
                if (hours > scheduleValue.intValue()) {
                    return true;
                }
                break;
            case TaskFlowScheduleTypeDay:
                // Days are converted to hours. With value 1, a gap of exactly 24 hours fails and
                // 25 hours passes, whatever calendar days are crossed.
                if (hours > scheduleValue.intValue() * 24) {
                    return true;
                }
                break;
            case TaskFlowScheduleTypeCalendarDay:
                submitDate.add(Calendar.DATE, scheduleValue.intValue());
                return shouldBeCompletedOn.after(submitDate);
            case TaskFlowScheduleTypeCalendarWeek:
                // The week count is added first, and the date is then moved to the Sunday of the
                // resulting week. Where that Sunday falls depends on the first day of week of the
                // default locale, because Calendar.getInstance uses it.
                submitDate.add(Calendar.WEEK_OF_MONTH, scheduleValue.intValue());
                submitDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                return shouldBeCompletedOn.after(submitDate);
            case TaskFlowScheduleTypeCalendarMonth:
                // Example: a submission on January 20 with value 1 gives February 20, which is set
                // back to February 1. The task is therefore available from February 1, and a
                // submission on January 31 would give the same boundary.
                submitDate.add(Calendar.MONTH, scheduleValue.intValue());
                submitDate.set(Calendar.DAY_OF_MONTH, 1);
                return shouldBeCompletedOn.after(submitDate);
            default:
                break;
        }
        // Hour and Day checks below their threshold end here, and so do OneTime and any type not
        // listed. A OneTime rule that reaches this check never becomes available again.
        return false;
    }

    ///Always available tasks are available, as are eligibility or consent tasks without a succeeded response when those are included
    public static boolean checkIfTaskIsAvailableAtGivenTimeBasedOnSimpleScheduleTypeAndTaskType(@NonNull Task task, @NonNull TaskResponse response, @NonNull TaskAssignment rule, boolean includeNonSucceededEligibilityAndConsentTasksInResults) {
        // isSucceess is read from the single response the caller passes, which is the first
        // completed response it received for the task.
        return(rule.getSchedule() == TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable ||
                ((task instanceof EligibilityTask || task instanceof ConsentTask) && !response.isSucceess() && includeNonSucceededEligibilityAndConsentTasksInResults));
    }

    @NonNull
    private List<TaskResponse> filterResponsesByTask(@NonNull final ObjectId taskId, @NonNull List<TaskResponse> receivedTaskResponses) {
        List<TaskResponse> responses = new ArrayList<>();

        for (TaskResponse response : receivedTaskResponses) {
            if (response.getTask().getId().stringRepresentation().equalsIgnoreCase(taskId.stringRepresentation())) {
                responses.add(response);
            }
        }

        return responses;
    }

    @NonNull
    private Map<String, TaskAssignment> filterRulesBelongingToTasks(@NonNull List<Task> tasks, @NonNull List<TaskAssignment> assignments) {
        Map<String, TaskAssignment> rules = new HashMap<>();
        if(assignments == null || assignments.size() == 0 ||  tasks == null || tasks.size() == 0){
            return rules;
        }

        Set<String> taskids = new HashSet<>();
        for (Task task : tasks) {
            taskids.add(task.getId().stringRepresentation());
        }
        for (TaskAssignment assignment : assignments) {
            if (taskids.contains(assignment.getTask().getId().stringRepresentation())) {
                rules.put(assignment.getTask().getId().stringRepresentation(), assignment);
            }
        }
        return rules;
    }

    @NonNull
    ///If a rule has a start date and the startdate hasn't being reached then the task shouldn't be included
    /// If a rule has a end date and the end date has passed then the task shouldn't be included.
    /// This is related to rules, if there are no rules for an task then the task is included.
    private List<Task> filterTaskByValidFlowRuleDate(@NonNull List<Task> tasks, @NonNull Map<String, TaskAssignment> rules) {
        List<Task> validTasks = new ArrayList<>();
        for (Task task : tasks) {
            TaskAssignment assignment = rules.get(task.getId().stringRepresentation());
            if (assignment == null) {
                validTasks.add(task);
                continue;
            }

            if (this.isFlowRuleValidAtDate(assignment, getDateWithoutHours(new Date()))) {
                validTasks.add(task);
            } else {
                // A filtered-out task is marked not ready instead of keeping whatever state it had
                // before.
                task.setState(TaskState.TaskStateNotReady);
            }
        }
        return validTasks;
    }

    /**
     * Splits tasks into those whose assignment has flow rules and those without. Tasks without
     * flow rules pass at once. For each other task, the completed responses of its dependency
     * tasks are fetched and checked. A shared counter calls the listener once, after the last
     * lookup has answered.
     */
    private void filterTasksByFlowRuleDependencies(@NonNull List<Task> tasks, @NonNull Map<String, TaskAssignment> rules, TasksFilterListener callback) {
        List<Task> filteredTasks = new ArrayList<>();
        Map<String, TaskAssignment> filteredFlowRules = new HashMap<>();

        final List<Task> tasksToValidateRules = new ArrayList<>();
        final Map<String, TaskAssignment> flowRulesToValidate = new HashMap<>();

        for (final Task task : tasks) {
            TaskAssignment assignment = rules.get(task.getId().stringRepresentation());
            // A rule-less task passes straight through with its assignment, even if that
            // assignment is null.
            if (assignment.hasFlowRules()) { // Task needs to be validated
                synchronized (tasksToValidateRules) {
                    tasksToValidateRules.add(task);
                }

                synchronized (flowRulesToValidate) {
                    flowRulesToValidate.put(task.getId().stringRepresentation(), assignment);
                }
            } else { // if the task doesn't have rules related then the task is available
                synchronized (filteredTasks) {
                    filteredTasks.add(task);
                }
                synchronized (filteredTasks) {
                    filteredFlowRules.put(task.getId().stringRepresentation(), assignment);
                }
            }
        }

        // With nothing to look up, the listener is called synchronously with the pass-through
        // tasks.
        if (tasksToValidateRules.size() == 0) {
            callback.onTasksFiltered(filteredTasks, filteredFlowRules);
            return;
        }

        // A one-element array so the anonymous callbacks can decrement it. A fault does not
        // decrement it, so after any fault the filtered list is never delivered and the fault ends
        // the fetch instead.
        final int[] counter = new int[]{tasksToValidateRules.size()};
        for (final Task task : tasksToValidateRules) {
            final TaskAssignment flowRule = flowRulesToValidate.get(task.getId().stringRepresentation());
            //get all api task rules dependencies
            retrieveAllTaskResponsesForTaskDependencies(flowRule.getRules(), new ObjectsListOrFaultCallback<TaskResponse>() {
                @Override
                public void onResult(List<TaskResponse> objects, boolean lastPage) {
                    // If the fetch already ended through another lookup's fault, this result is
                    // dropped without touching the counter.
                    if(!fetching){
                        return;
                    }
                    // The responses hold at most the latest completed response per dependency
                    // task, because listTaskResponses keeps only the first id per task after
                    // sorting newest first.
                    boolean aready = validateIfDependantTaskResponsesAreCompleted(flowRule.getRules(), objects);
                    if (aready) {
                        synchronized (filteredTasks) {
                            filteredTasks.add(task);
                        }
                        synchronized (filteredFlowRules) {
                            filteredFlowRules.put(task.getId().stringRepresentation(), flowRule);
                        }
                    } else {
                        task.setState(TaskState.TaskStateNotReady);
                    }

                    // The lock keeps concurrent decrements from skipping zero, so the listener
                    // fires once, on the last answer.
                    synchronized (counter) {
                        counter[0] -= 1;
                        if (counter[0] == 0) {
                            callback.onTasksFiltered(filteredTasks, filteredFlowRules);
                        }
                    }
                }

                @Override
                public void onFault(Fault fault, boolean lastPage) {
                    // Only the first failing lookup forwards its fault. The filter listener ends
                    // the fetch on it, and the fetching guard then ignores the remaining results
                    // and faults.
                    if(!fetching){
                        return;
                    }
                    callback.onFault(fault);
                }
            });
        }
    }

    /**
     * Same split-and-count pattern as the dependency filter, but each task in the validation group
     * gets its own response lookup through validateTaskScheduleTypeIsOnDate.
     */
    private void filterTasksByScheduleTime(@NonNull List<Task> tasks, @NonNull Map<String, TaskAssignment> rules, TasksFilterListener callback) {
        List<Task> filteredTasks = new ArrayList<>();
        Map<String, TaskAssignment> filteredFlowRules = new HashMap<>();

        final List<Task> tasksToValidateRules = new ArrayList<>();
        final Map<String, TaskAssignment> flowRulesToValidate = new HashMap<>();


        for (final Task task : tasks) {
            TaskAssignment assignment = rules.get(task.getId().stringRepresentation());
            // Tasks whose schedule needs no lookup, such as always-available ones, pass without a
            // request.
            if (checkIfFlowRuleScheduleTypeNeedsToBeValidated(assignment)) {
                synchronized (tasksToValidateRules) {
                    tasksToValidateRules.add(task);
                }

                synchronized (flowRulesToValidate) {
                    flowRulesToValidate.put(task.getId().stringRepresentation(), assignment);
                }
            } else {
                synchronized (filteredTasks) {
                    filteredTasks.add(task);
                }
                synchronized (filteredFlowRules) {
                    filteredFlowRules.put(task.getId().stringRepresentation(), assignment);
                }
            }
        }


        if (tasksToValidateRules.size() == 0) {
            callback.onTasksFiltered(filteredTasks, filteredFlowRules);
            return;
        }

        // As in the dependency filter, only results decrement the counter, and a fault is
        // forwarded instead of completing the list.
        final int[] counter = new int[]{tasksToValidateRules.size()};
        for (final Task task : tasksToValidateRules) {
            final TaskAssignment flowRule = flowRulesToValidate.get(task.getId().stringRepresentation());

            this.validateTaskScheduleTypeIsOnDate(task, flowRule, new TaskValidatorListener() {
                @Override
                public void onTaskValidated(Boolean isValid, @NonNull Task task, @Nullable TaskAssignment assignment) {
                    // Results that arrive after the fetch has ended are ignored, so a finished
                    // fetch is not reported twice.
                    if(!fetching){
                        return;
                    }
                    if (isValid) {
                        synchronized (filteredTasks) {
                            filteredTasks.add(task);
                        }
                        synchronized (filteredFlowRules) {
                            filteredFlowRules.put(task.getId().stringRepresentation(), assignment);
                        }
                    } else {
                        task.setState(TaskState.TaskStateNotReady);
                    }

                    synchronized (counter) {
                        counter[0] -= 1;
                        if (counter[0] == 0) {
                            callback.onTasksFiltered(filteredTasks, filteredFlowRules);
                        }
                    }
                }

                @Override
                public void onFault(@NonNull Fault fault) {
                    if(!fetching){
                        return;
                    }
                    callback.onFault(fault);
                }
            });

        }
    }

    //Only include the task if it has enabled steps
    @NonNull
    private List<Task> filterTasksWithNoSteps(@NonNull List<Task> tasks) {
        List<Task> filteredTasks = new ArrayList<>();
        for (Task task : tasks) {
            if (task instanceof ActiveTask) { //ignore active tasks
                filteredTasks.add(task);
            } else {
                for (Reference ref : task.getSteps()) {
                    if (ref.isExpanded()) {
                        if (!ref.getExpandedObjectReference().booleanValueWithPropertyName("c_disabled")) {
                            filteredTasks.add(task);
                            break;
                        }
                    }
                }
            }
        }
        return filteredTasks;
    }

    /**
     * Returns a Calendar set to local midnight of the given day in the default time zone, so it
     * can be moved further with add and set.
     */
    public static Calendar getDateCalendarWithoutHours(Date date) {
        // Create a Calendar object initialized with the current date and time
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Same midnight cut as getDateCalendarWithoutHours, returned as a Date for before and after
     * comparisons.
     */
    public static Date getDateWithoutHours(Date date) {
        // Create a Calendar object initialized with the current date and time
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);

        calendar.set(Calendar.HOUR_OF_DAY, 0); // 0 for midnight
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Get date without time components
        Date dateWithoutTime = calendar.getTime();
        return dateWithoutTime;
    }

    /**
     * Returns null when there is a current user. fetchUserTasks relies on a non-null fault in its
     * no-entity branch, where the user is known to be null.
     */
    private Fault getFaultIfUserIsNotLoggedIn() {
        if (apiClient.getCurrentUser() == null) {
            return AxonUtils.createLegacyAxonFault("FAULT_NOT_LOGGED_IN", null);
        }

        return null;
    }

    @Nullable
    final List<TaskAssignment> getFlowRulesFromGroup(Group group) {
        if (group == null) {
            return null;
        }
        List<PropertyInstance> groupTasks = (List<PropertyInstance>) group.valueForPropertyWithName("c_group_tasks");
        List<TaskAssignment> flowRules = new LinkedList<>();
        for (PropertyInstance p : groupTasks) {
            Object value = p.getValue();

            Reference reference = (Reference) value;

            ObjectInstance instance = reference.getExpandedObjectReference();
            TaskAssignment assignment =  this.objectFactory.createTaskAssignment(instance);
            if(assignment != null) {
                flowRules.add(assignment);
            }
        }
        return flowRules;
    }

    @Nullable
    private TaskResponse getLastUpdatedTaskResponse(List<TaskResponse> responses) {
        if (responses.size() == 0) {
            return null;
        }

        Collections.sort(responses, new TaskResponse.ByDateComparator());
        Collections.reverse(responses);

        return responses.get(0);
    }

    private String getTaskResponsesRouteForEntity(ObjectId entityId, boolean entityRequiresPublicAccess) {
        // The choice depends only on the flag. The account route is scoped to the session's study
        // id.
        return entityRequiresPublicAccess ? cortexUtils.routeFromComponents("routes","task_response") : cortexUtils.routeFromComponents("c_studies", sessionInfo.getStudyId(), "c_task_responses");
    }

    /**
     * A task whose object type the factory cannot resolve is logged and skipped. The returned list
     * can therefore be shorter than the rules, and positions in the two lists do not line up.
     */
    final List<Task> getTasksFromRules(List<TaskAssignment> rules) {
        List<Task> tasks = new LinkedList<>();
        for (TaskAssignment rule : rules) {
            ObjectInstance instance = rule.getTask().getExpandedObjectReference();
            try {
                tasks.add(objectFactory.createTask(instance));
            } catch (InstanceObjectTypeNotFoundException e) {
                e.printStackTrace();
            }
        }
        return tasks;
    }


    ///Rule start date hasn't being reached or rule end date has being exceeded
    private boolean isFlowRuleValidAtDate(@NonNull TaskAssignment assignment, @NonNull Date date) {
        //A rule without start and end date is always valid
        if (assignment.getStartDate() == null && assignment.getEndDate() == null) {
            return true;
        }

        // Both bounds are inclusive: a date equal to the start date or to the end date counts as
        // valid.
        boolean result = assignment.getStartDate() == null || date.before(assignment.getStartDate()) == false;
        result = result && (assignment.getEndDate() == null || date.after(assignment.getEndDate()) == false);
        return result;
    }

    /**
     * Works in two requests. listTaskResponsesInfo first returns the newest response id per task,
     * and listObjects then loads those responses by _id. The results therefore hold at most one
     * response per task and may arrive in pages, as signalled by lastPage.
     */
    private void listTaskResponses(@Nullable List<ObjectId> idsToMatch,
                                   boolean alreadyCompleted,
                                   @Nullable JsonObject extraParameters,
                                   @NonNull ObjectsListOrFaultCallback<TaskResponse> callback) {

        this.listTaskResponsesInfo(idsToMatch, alreadyCompleted, extraParameters, new ObjectsListOrFaultCallback<TaskResponseInfo>() {
            @Override
            public void onFault(Fault fault, boolean lastPage) {
                callback.onFault(fault, lastPage);
            }

            @Override
            public void onResult(List<TaskResponseInfo> objects, boolean lastPage) {
                List<String> ids = new ArrayList<>();
                for (TaskResponseInfo info : objects) {
                    ids.add(info.getTaskResponseId());
                }

                // If the aggregation returned no rows, the id list is empty but the request is
                // still sent.
                APIParameters parameters = APIParameterFactory.parametersWithValueIn("_id", ids, null);
                // Public users read the responses through the public route, so the query is also
                // restricted to their c_public_user value.
                if (entityRequiresPublicAccess) {
                    JsonObject additionalParam = new JsonObject();
                    additionalParam.addProperty("c_public_user", entityId.stringRepresentation());
                    APIParameters authParameters = APIParameterFactory.parametersWithWhere(additionalParam, null);
                    parameters = APIParameterFactory.parametersWithParameters(parameters, authParameters);
                }
                String route = getTaskResponsesRouteForEntity(entityId, entityRequiresPublicAccess);
                apiClient.listObjects(route, parameters,  (res, isLastPage, fault1) -> {
                    if (fault1 != null) {
                        callback.onFault(fault1, isLastPage);
                    } else {
                        processList(res, TaskResponse.class, isLastPage, callback);
                    }
                });
            }
        });

    }

    /**
     * Builds a map from task id to the number reported in completedCount. Faults are forwarded
     * without the page flag, because ObjectOrFaultCallback has none.
     */
    private void listTaskResponsesCount(@Nullable List<ObjectId> idsToMatch,
                                        boolean alreadyCompleted,
                                        @Nullable JsonObject extraParameters,
                                        @NonNull ObjectOrFaultCallback<Map<ObjectId, Integer>> callback) {

        this.listTaskResponsesInfo(idsToMatch, alreadyCompleted, extraParameters, new ObjectsListOrFaultCallback<TaskResponseInfo>() {
            @Override
            public void onFault(Fault fault, boolean lastPage) {
                callback.onFault(fault);
            }

            @Override
            public void onResult(List<TaskResponseInfo> objects, boolean lastPage) {
                Map<ObjectId, Integer> counts = new HashMap<>();
                for (TaskResponseInfo info : objects) {
                    counts.put(info.getTaskId(), info.getTaskCompletedCount());
                }

                callback.onObject(counts);
            }
        });
    }

    /**
     * Builds and sends an aggregation pipeline: match the entity's responses, sort them newest
     * first, then group by task. The newest response id per task and a completed count are kept
     * from that grouping. The study id and entityId checks throw before the null-callback check,
     * so a missing entity fails even when no callback is given.
     */
    private void listTaskResponsesInfo(@Nullable List<ObjectId> idsToMatch,
                                       boolean alreadyCompleted,
                                       @Nullable JsonObject extraParameters,
                                       ObjectsListOrFaultCallback<TaskResponseInfo> callback) {

        AxonAssert.existsOrThrow(sessionInfo.getStudyId(), "An study id is required");
        AxonAssert.existsOrThrow(entityId, "An entity id is required");
        if(callback == null){
            return;
        }
        JsonObject where = new JsonObject();

        where.addProperty(this.entityRequiresPublicAccess ? "c_public_user" : "c_account", this.entityId.stringRepresentation());
        if(this.groupId != null) {
            where.addProperty("c_group", this.groupId.stringRepresentation());
        }
        // When true, only completed responses are matched, so counts and latest ids ignore
        // unfinished attempts.
        if (alreadyCompleted) {
            where.addProperty("c_completed", true);
        }
        // JsonObject.add replaces an existing member, so an extra parameter with the same name
        // overrides the entity, group or completed filter.
        if (extraParameters != null) {
            for (Map.Entry<String, JsonElement> field : extraParameters.entrySet()) {
                where.add(field.getKey(), field.getValue());
            }
        }

        // Null means all tasks. An empty list still adds an $in filter with an empty array.
        if (idsToMatch != null) {
            JsonArray ids = new JsonArray();
            for (ObjectId objId : idsToMatch) {
                ids.add(objId.stringRepresentation());
            }
            JsonObject listOfIds = new JsonObject();
            listOfIds.add("$in", ids);
            where.add("c_task", listOfIds);
        }

        JsonObject matchs = new JsonObject();
        matchs.add("$match", where);

        // Sorting by created descending before grouping makes $first pick the newest response of
        // each task.
        JsonObject sorterContent = new JsonObject();
        sorterContent.addProperty("created", -1);

        JsonObject sorter = new JsonObject();
        sorter.add("$sort", sorterContent);

        JsonObject group = new JsonObject();
        group.addProperty("_id", "c_task");

        JsonObject taskResponse = new JsonObject();
        taskResponse.addProperty("$first", "_id");
        group.add("taskResponse", taskResponse);


        JsonObject completedCount = new JsonObject();
        completedCount.addProperty("$count", "c_completed");
        group.add("completedCount", completedCount);

        JsonObject groupWrapper = new JsonObject();
        groupWrapper.add("$group", group);

        JsonArray pipeline = new JsonArray();
        pipeline.add(matchs);
        pipeline.add(sorter);
        pipeline.add(groupWrapper);

        APIParameters parameters = APIParameterFactory.parametersWithPipeline(pipeline, null);
        String route = getTaskResponsesRouteForEntity(this.entityId, this.entityRequiresPublicAccess);
        // The whole result arrives in one call, so onResult is always reported with lastPage
        // false.
        apiClient.get(route, parameters, (OkHttpResponse, fault) -> {
            if(fault != null) {
                callback.onFault(fault, false);
                return;
            }

            JsonObject bufferData = cortexParser.parseOkHttpResponse(OkHttpResponse);

            if(bufferData != null && bufferData.has("data")) {
                JsonArray dataArray = bufferData.get("data").getAsJsonArray();

                List<TaskResponseInfo> myObjectList = new ArrayList<>();

                for (JsonElement taskElem : dataArray) {

                    // An element that Gson maps to null is skipped rather than reported.
                    TaskResponseInfo info = new Gson().fromJson(taskElem, TaskResponseInfo.class);

                    if (info != null) {
                        myObjectList.add(info);
                    }
                }


                callback.onResult(myObjectList,false);
            } else {
                // A body without a data member is reported as a parse fault and gives no partial
                // result.
                Fault error =  AxonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null);
                callback.onFault(error, false);
            }
        });
    }

    private void notifyEndedGettingUserTasks(List<Task> value) {
        // The task list is the notification payload, so observers get the final ready list on
        // success.
        this.notificationCenter.postNotification("kDidEndGettingUserTasksNotification", ((Serializable) value));
    }

    private void notifyFailedGettingUserTasks(Fault fault) {
        // With a null fault the payload is an empty map, without code or message.
        HashMap<String, Object> info = new HashMap<>();
        if(fault != null){
            info.put("code", fault.getCode());
            info.put("message", fault.getMessage());
        }
        this.notificationCenter.postNotification("kDidReceiveAFaultGettingUserTasksNotification", ((Serializable) info));
    }

    private void notifyStartedGettingUserTasksTask() {
        this.notificationCenter.postNotification("kDidStartGettingUserTasksNotification", null);
    }

    /**
     * Wraps objectFactory.createInstances. An ObjectCreationException becomes a
     * FAULT_OBJECT_CREATION_ERROR fault with the same lastPage, so the caller gets either all
     * instances of the page or none.
     */
    private <Type> void processList(List<ObjectInstance> objects, Class clazz, boolean lastPage, ObjectsListOrFaultCallback<Type> callback){
        try {
            List<Type> listInstances = objectFactory.createInstances(clazz, objects);
            callback.onResult(listInstances, lastPage);
        } catch (ObjectCreationException e) {
            Fault error = AxonUtils.createLegacyAxonFault("FAULT_OBJECT_CREATION_ERROR", null);
            callback.onFault(error, lastPage);
        }
    }

    /**
     * Synchronous first stage: drops tasks without enabled steps, indexes the rules by task id and
     * drops tasks whose rule date window excludes today. It then rebuilds the rule map for the
     * survivors only, where a task without a rule maps to null.
     */
    private void processTasksFilteringBasicRules(@NonNull List<Task> tasks, @NonNull List<TaskAssignment> rules, @NonNull TasksFilterListener callback){

        List<Task> tasksWithSteps = filterTasksWithNoSteps(tasks);
        if(tasksWithSteps.size() == 0){
            // No task with steps means no rule lookup is needed, and the chain receives empty
            // collections.
            callback.onTasksFiltered(new ArrayList<>(), new HashMap<>());
            return;
        }
        Map<String, TaskAssignment> validRulesByTaskId = filterRulesBelongingToTasks(tasksWithSteps, rules);

        List<Task> tasksFilteredByFlowRuleDate = filterTaskByValidFlowRuleDate(tasksWithSteps, validRulesByTaskId);

        Map<String, TaskAssignment> validRulesByTaskIdToSend = new HashMap<>();

        for (Task task: tasksFilteredByFlowRuleDate) {
            validRulesByTaskIdToSend.put(task.getId().stringRepresentation(), validRulesByTaskId.get(task.getId().stringRepresentation()));
        }

        callback.onTasksFiltered(tasksFilteredByFlowRuleDate, validRulesByTaskIdToSend);
    }

    /**
     * Edits the given list in place, so the caller's list shrinks. Uploading tasks are collected
     * first and removed afterwards, which avoids changing the list while iterating it.
     */
    private void removeTasksAlreadyUploadingByResponseUploader(@NonNull List<Task> tasks){
        // The uploader is resolved from Koin on every call rather than injected through the
        // constructor.
        ResponseUploader responseUploader = KoinJavaComponent.get(ResponseUploader.class);
        List<Task> uploadingTasks = new ArrayList<>();
        for (Task task: tasks) {
            if(responseUploader.isUploading(task)){
                uploadingTasks.add(task);
            }
        }

        for (Task task: uploadingTasks) {
            task.setState(TaskState.TaskStateNotReady);
            tasks.remove(task);
        }
    }

    /**
     * Only rules with a dependency give an id. If none do, the query runs with an empty $in list.
     */
    private void retrieveAllTaskResponsesForTaskDependencies(@NonNull List<TaskAssignment.FlowRule> rules, @NonNull ObjectsListOrFaultCallback<TaskResponse> callback) {
        List<ObjectId> dependencies = new ArrayList<>();
        for (TaskAssignment.FlowRule rule : rules) {
            if (rule.getDependency() != null) {
                dependencies.add(rule.getDependency().getId());
            }
        }

        this.listTaskResponses(dependencies, true, null, callback);
    }

    private void setFetchingTaskFinishedWithFault(Fault fault) {
        // The flag is cleared before observers are notified, so a receiver may start a new fetch
        // right away.
        this.fetching = false;
        notifyFailedGettingUserTasks(fault);
    }

    /**
     * The order is: clear the flag, mark every remaining task ready, hand the rules to the
     * notification scheduler, then post the task list. The rules map may hold entries for tasks
     * that did not survive later stages only if those stages passed them through.
     */
    private void setFetchingTaskFinishedWithSuccess(@NonNull List<Task> tasks, Map<String, TaskAssignment> rules){
        this.fetching = false;
        for (Task task: tasks) {
            task.setState(TaskState.TaskStateReady);
        }
        this.userTaskNotificator.scheduleNotifications(rules);
        this.notifyEndedGettingUserTasks(tasks);
    }

    private void setStartFetchingTasks() {
        // Setting the flag before any request keeps a second fetchUserTasks call from starting a
        // parallel run.
        this.fetching = true;
        this.notifyStartedGettingUserTasksTask();
    }

    /**
     * Checks each rule with a dependency against that dependency's latest completed response and
     * stops at the first rule that fails. A type that is not listed keeps the previous result.
     * Example: with CompletionSuccess on A followed by PartialComplete on B, a succeeded response
     * for A gives true, then any completed response for B gives false and the task is not ready.
     */
    private boolean validateIfDependantTaskResponsesAreCompleted(@NonNull List<TaskAssignment.FlowRule> rules, @NonNull List<TaskResponse> taskResponses) {
        boolean dependenciesApproved = true;
        for (TaskAssignment.FlowRule rule : rules) {
            if (rule.getDependency() == null) {
                continue;
            }
            List<TaskResponse> responses = filterResponsesByTask(rule.getDependency().getId(), taskResponses);
            TaskResponse response = getLastUpdatedTaskResponse(responses);

            // Because only completed responses are fetched, PartialComplete is approved only while
            // the dependency has no completed response at all.
            switch (TaskAssignment.typeFromString(rule.getType())) {
                case FlowRuleTypePartialComplete:
                    // If the dependant task hasn't been already completed then
                    // the dependency is valid, the TaskResponse for this task
                    // will indicate that the task was not completed.
                    dependenciesApproved = response == null ? true : false;
                    break;
                case FlowRuleTypeCompletionFailure:
                    // If the dependant task has been completed and the TaskResponse
                    // was not succeeded then the task is ready.
                    dependenciesApproved = response != null && response.isCompleted() == true && response.isSucceess() == false;
                    break;
                case FlowRuleTypeCompletionSuccess:
                    // If the dependant task has been completed and the TaskResponse
                    // was succeeded then the task is ready.
                    dependenciesApproved = response != null && response.isCompleted() == true && response.isSucceess() == true;
                    break;
                case FlowRuleTypeNotDefined:
                    // If the dependency rule is not defined then we cannot wait
                    // for the dependant task to be completed.
                    dependenciesApproved = true;
                    break;
                default:
                    break;
            }

            if (!dependenciesApproved) {
                break;
            }
        }

        return dependenciesApproved;
    }

    //This function requires that task completed responses to be uploaded to cloud to work.
    private void validateTaskScheduleTypeIsOnDate(@NonNull final Task task, @NonNull final TaskAssignment assignment, @NonNull final TaskManager.TaskValidatorListener callback) {
        // The lookup uses only this task's id and only completed responses, so at most its newest
        // completed response comes back.
        final List<ObjectId> taskIds = new ArrayList<>();
        taskIds.add(task.getId());

        listTaskResponses(taskIds, true, null, new ObjectsListOrFaultCallback<TaskResponse>() {
            @Override
            public void onResult(List<TaskResponse> objects, boolean lastPage) {
                // With no completed response, or one without a last updated time, the task stays
                // valid, so a task that was never finished is always offered.
                boolean valid = true;
                if (objects.size() > 0 && objects.get(0).getLastUpdatedTime() != null) { // Task response exists.
                    TaskResponse response = objects.get(0);

                    /* Check first whether the schedule type or the task type alone make the task available. */
                    valid = checkIfTaskIsAvailableAtGivenTimeBasedOnSimpleScheduleTypeAndTaskType(task, response, assignment, includeNonSucceededEligibilityAndConsentTasksInResults);

                    /* If it wasn't a simple type task then we need to check the schedule time based on the last time it was updated */
                    if (!valid) {
                        Date submitDate = null;
                        // c_start_date replaces the last updated time only when its value is
                        // exactly a Date. Any other type falls back to the last updated time.
                        if (response.valueForPropertyWithName("c_start_date") != null && response.valueForPropertyWithName("c_start_date").getClass().equals(Date.class)) {
                            submitDate = (Date) response.valueForPropertyWithName("c_start_date");
                        }

                        // The time check uses the current moment as the target date.
                        valid = checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRuleAndSchedulingValue((submitDate == null) ? response.getLastUpdatedTime() : submitDate, new Date(), assignment.getSchedule(), assignment.getScheduleValue());
                    }
                }

                callback.onTaskValidated(valid, task, assignment);
            }

            @Override
            public void onFault(Fault fault, boolean lastPage) {
                callback.onFault(fault);
            }
        });
    }

    @Override
    public void addObserverToAllNotifications(Object observer, BroadcastReceiver receiver) {
        // The same receiver is registered for all three fetch notifications, so it must tell them
        // apart by name.
        this.notificationCenter.registerObserver(observer, "kDidStartGettingUserTasksNotification", receiver);
        this.notificationCenter.registerObserver(observer, "kDidEndGettingUserTasksNotification", receiver);
        this.notificationCenter.registerObserver(observer, "kDidReceiveAFaultGettingUserTasksNotification", receiver);

    }

    @Override
    public void downloadPublicInformation(@NonNull GroupTasksFlowRulesCallback callback) {
        this.isStudyInformationDownloadInProgress.set(true);
        String route = this.cortexUtils.routeFromComponents("routes", "get_public_group");

        APIParameters params = new APIParameters();

        String publicUserId = this.sessionInfo.getPublicUserToken();

        APIParameters studyParam = APIParameterFactory.parametersWithCustomParameters("c_study", this.sessionInfo.getStudyId());
        params.addParameters(studyParam);
        if(!publicUserId.isEmpty()) {
            APIParameters publicUserParam = APIParameterFactory.parametersWithCustomParameters("c_public_user", publicUserId);
            params.addParameters(publicUserParam);
        }

        this.apiClient.get(route, params, (response, fault) -> {
            if (fault != null) {
                this.isStudyInformationDownloadInProgress.set(false);
                callback.onFault(fault);
            } else {
                AxonUtils.getObjectInstanceFromResponseBody(response, new ObjectInstanceParseResponseCallback() {
                    @Override
                    public void onFaultResult(Fault error) {
                        TaskManager.this.isStudyInformationDownloadInProgress.set(false);
                        if (callback != null) {
                            callback.onFault(error);
                        }
                    }
                    @Override
                    public void onObjectResult(ObjectInstance instance) {
                        // The group's study reference must be expanded, because its expanded
                        // object is used directly to build the study.
                        Group group = TaskManager.this.objectFactory.createGroup(instance);

                        ObjectInstance studyInstance = group.getStudy().getExpandedObjectReference();

                        TaskManager.this.sessionInfo.setStudy(TaskManager.this.objectFactory.createStudy(studyInstance));
                        TaskManager.this.sessionInfo.setCurrentGroupId(group.getId().stringRepresentation());

                        List<TaskAssignment> rules = TaskManager.this.getFlowRulesFromGroup(group);
                        List<Task> tasks = TaskManager.this.getTasksFromRules(rules);

                        TaskManager.this.isStudyInformationDownloadInProgress.set(false);
                        callback.onResult(tasks, rules);
                    }
                });
            }
        });

    }

    @Override
    public void fetchCurrentUserGroupTasks(@NonNull final GroupTasksFlowRulesCallback callback) {
        Fault fault = this.getFaultIfUserIsNotLoggedIn();
        final String studyId = this.sessionInfo.getStudyId();
        if (fault != null) {
            callback.onFault(fault);
        } else if (studyId == null) {
            callback.onFault(AxonUtils.createLegacyAxonFault("FAULT_NO_STUDY", null));
        } else {
            String route = this.cortexUtils.routeFromComponents("routes", "get_group_tasks");
            APIParameters params = APIParameterFactory.parametersWithCustomParameters("c_study", studyId);
            this.apiClient.get(route, params, new ObjectFaultCallback<Response>() {
                @Override
                public void call(Response object, Fault fault) {
                    if(fault != null) {
                        callback.onFault(fault);
                    } else {
                        AxonUtils.getObjectInstanceListFromResponseBody(object, new ObjectInstanceListParseResponseCallback() {
                            @Override
                            public void onFaultResult(Fault resultFault) {
                                callback.onFault(resultFault);
                            }

                            @Override
                            public void onObjectResult(List<ObjectInstance> objects, Boolean lastPage) {
                                // A creation failure on any instance of the page turns the whole
                                // page into a fault.
                                processList(objects, TaskAssignment.class, lastPage, new ObjectsListOrFaultCallback<TaskAssignment>() {
                                    @Override
                                    public void onFault(Fault fault, boolean lastPage1) {
                                        callback.onFault(fault);
                                    }
                                    @Override
                                    public void onResult(List<TaskAssignment> objects, boolean lastPage) {
                                        List<Task> tasks = getTasksFromRules(objects);
                                        callback.onResult(tasks, objects);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void fetchUserTasks() {
        if (this.fetching) {
            return;
        }

        this.setStartFetchingTasks();

        BaseInstance user = this.apiClient.getCurrentUser();
        String publicUserId = this.sessionInfo.getPublicUserToken();
        if(user != null) {
            this.entityId = user.getId();
            this.entityRequiresPublicAccess = false;
            this.fetchCurrentUserGroupTasks(this.onGroupTasksFlowReceived);
        } else if(publicUserId != null){
            this.entityId = new ObjectId(publicUserId);
            this.entityRequiresPublicAccess = true;
            this.downloadPublicInformation(this.onGroupTasksFlowReceived);
        } else {
            this.setFetchingTaskFinishedWithFault(this.getFaultIfUserIsNotLoggedIn());
            AxonUtils.assertDebugMode("Trying to get tasks without a public user or an account");
        }
    }

    /**
     * Counts completed responses for all tasks of the current entity and group. It needs entityId
     * to have been set by fetchUserTasks, or listTaskResponsesInfo throws.
     */
    public void getCompletedTaskResponsesCount(ObjectOrFaultCallback<Map<ObjectId, Integer>> callback) {
        this.listTaskResponsesCount(null, true, null, callback);
    }

    @Override
    public boolean includesNonSucceededEligibilityAndConsentTasksInResults() {
        return includeNonSucceededEligibilityAndConsentTasksInResults;
    }

    @Override
    public void setIncludeNonSucceededEligibilityAndConsentTasksInResults(Boolean value) {
        // The value is auto-unboxed, so passing null throws a NullPointerException.
        this.includeNonSucceededEligibilityAndConsentTasksInResults = value;
    }

    /**
     * Base class for the chain's stage listeners. Its private constructor limits subclasses to
     * code inside TaskManager, and any fault in a stage ends the fetch.
     */
    public abstract class TaskFilter implements TasksFilterListener {
        private TaskFilter() {}

        @Override
        public void onFault(@NonNull Fault fault) {
            setFetchingTaskFinishedWithFault(fault);
        }
    }

    /**
     * Reports the surviving tasks with their rules keyed by task id string, or a fault that stops
     * the chain.
     */
    public interface TasksFilterListener {

        void onTasksFiltered(@NonNull List<Task> tasks, @NonNull Map<String, TaskAssignment> rules);

        void onFault(@NonNull Fault fault);
    }

    /**
     * Reports the schedule check result for one task along with the assignment it was checked
     * against.
     */
    public interface TaskValidatorListener {
        void onTaskValidated(Boolean isValid, @NonNull Task task, @Nullable TaskAssignment assignment);

        void onFault(@NonNull Fault fault);
    }

    /**
     * This isn't a real entity on cloud, this is used to get the list of completed tasks grouped by task id.
     */
    public class TaskResponseInfo {
        /**
         * The group key arrives as an object whose own _id member holds the task id, which
         * getTaskId reads.
         */
        @SerializedName("_id")
        public JsonObject taskInfo;

        @SerializedName("completedCount")
        public String completedCount;

        @SerializedName("taskResponse")
        public String taskResponse;

        public Integer getTaskCompletedCount() {
            // Integer.valueOf throws a NumberFormatException when the count is missing or is not a
            // decimal integer.
            return Integer.valueOf(completedCount);
        }

        public ObjectId getTaskId() {
            return new ObjectId(this.taskInfo.get("_id").getAsString());
        }

        public String getTaskResponseId() {
            return this.taskResponse;
        }
    }

}
