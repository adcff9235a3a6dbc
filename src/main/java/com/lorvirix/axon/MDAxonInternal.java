package com.lorvirix.axon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.analytics.Analytics;
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback;
import com.lorvirix.axon.callbacks.ObjectsListOrFaultCallback;
import com.lorvirix.axon.callbacks.PasswordStrengthCallback;
import com.lorvirix.axon.model.PublicUser;
import com.lorvirix.axon.model.group.Group;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.model.step.Step;
import com.lorvirix.axon.model.study.Study;
import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.api.APIParameters;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.List;

/**
 * SDK-internal operations that sit beside MDAxon. They list steps, studies, groups, tasks and task
 * assignments, convert raw Cortex objects, and give storage paths. The list methods filter by
 * APIParameters; only listTasks marks its parameters NonNull. processList takes a raw Class, so
 * nothing checks Type against it: the caller must pass a class that matches the callback's element
 * type. Both output directory getters may return null.
 */
public interface MDAxonInternal {

    /**
     * Notification name for a configured study. Observers match on this exact string, so keep the
     * value unchanged.
     */
    String NotificationStudyConfigured = "kStudySettedNotification";

    /**
     * List the steps for a given task.
     *
     * @param task The task for step list.
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void listTaskSteps(@NonNull Task task, ObjectsListOrFaultCallback<Step> callback);

    /**
     * List the steps for the current task.
     *
     * @param params The parameters to filter the request.
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void listSteps(APIParameters params, @NonNull ObjectsListOrFaultCallback<Step> callback);

    /**
     * Download the list of studies.
     *
     * @param params The parameters to filter the request.
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void listStudies(APIParameters params, @NonNull ObjectsListOrFaultCallback<Study> callback);

    /**
     * Gets groups from a given study.
     *
     * @param params The parameters to filter the request.
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void listGroups(APIParameters params, @NonNull ObjectsListOrFaultCallback<Group> callback);

    /**
     * List all tasks for a given user.
     *
     * @param params The parameters to filter the request.
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void listTasks(@NonNull APIParameters params, @NonNull ObjectsListOrFaultCallback<Task> callback);

    /**
     * List the task assignments.
     *
     * @param params The parameters to filter the request.
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void listTaskAssignment(APIParameters params, @NonNull ObjectsListOrFaultCallback<TaskAssignment> callback);

    /**
     * List all the tasks for a given study.
     *
     * @param data Study instance containing tasks.
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void listStudyTasks(@NonNull Study data, @NonNull ObjectsListOrFaultCallback<Task> callback);

    /**
     * Get the current cached user.
     * @return PublicUser The user object for the current study.
     */
    PublicUser getPublicUser();

    /**
     * Get the task with the given id.
     *
     * @param ids Task id
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    void getTask(@NonNull ObjectId ids, @NonNull final ObjectOrFaultCallback<Task> callback);

    /**
     * Converts cortex objects list into a List of the provided Type
     * @param objects cortex objects list
     * @param to class to which the list should be converted to
     * @param cache Whether to add the objects to the cache
     * @param callback The method to execute before the control is given back to the main UI thread
     */
    <Type> void processList(final List<ObjectInstance> objects, final Class to,
                            boolean cache, final ObjectsListOrFaultCallback<Type> callback);

    /**
     * Get the entities stats dispatcher
     *
     * @return the entities stats dispatcher
     */
    Analytics getAnalytics();

    /**
     * Returns the file system directory that can be used for this user.
     * @return The directory file.
     */
    @Nullable
    String getOutputDirectoryForCurrentUser();

    /**
     * @return The output directory for this app when used independent of a user.
     */
    @Nullable
    String getGeneralOutputDirectory();

    /**
     * Checks the strength of the given password.
     *
     * @param password   The password to check
     * @param onComplete on strength determined
     */
    void validatePasswordStrength(@NonNull final String password, @NonNull final PasswordStrengthCallback onComplete);

}
