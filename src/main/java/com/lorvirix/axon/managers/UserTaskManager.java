package com.lorvirix.axon.managers;

import android.content.BroadcastReceiver;

import androidx.annotation.NonNull;

import com.lorvirix.axon.callbacks.GroupTasksFlowRulesCallback;

/**
 * Interface that defines the contract of a manager for getting the user tasks.
 */
public interface UserTaskManager {
    /**
     * Adds an observer to all notifications related to the UserTasksManager
     *
     * @param observer the object observing notifications.
     * @param receiver the receiver of the notifications broadcasts.
     */
    void addObserverToAllNotifications(Object observer, BroadcastReceiver receiver);

    /**
     * Sets if the manager will also return in the tasks fetch methods, User started but not completed
     * eligibility and consents.
     *
     * @param include true if we want to fetch also the any eligibility or consent tasks that the user has started.
     */
    void setIncludeNonSucceededEligibilityAndConsentTasksInResults(Boolean include);

    /**
     * @return true if currently the fetch is including also non-finished eligibility or consent task
     * documents which the user has started.
     */
    boolean includesNonSucceededEligibilityAndConsentTasksInResults();

    /**
     * Fetches asynchronously all available tasks assignments for the current user.
     * The results are send via notifications to observers.
     * UserTaskManager#NotificationStartedGettingUserTasks
     * UserTaskManager#NotificationEndedGettingUserTasks
     * UserTaskManager#NotificationFailedGettingUserTasks
     */
    void fetchUserTasks();


    /**
     * Fetches all the user groups tasks and assignments and
     * all user role filtration rules and consents only if needed.
     *
     * @param callback the callback with the results.
     */
    void fetchCurrentUserGroupTasks(@NonNull GroupTasksFlowRulesCallback callback);


    /**
     * Downloads all public (any no-user) group tasks and assignments.
     *
     * @param callback the callback with the results.
     */
    void downloadPublicInformation(@NonNull GroupTasksFlowRulesCallback callback);

    /**
     * Notification sent when starting getting the user tasks assignments.
     */
    String NotificationStartedGettingUserTasks = "kDidStartGettingUserTasksNotification";

    /**
     * Notification sent when ending getting the user tasks assignments.
     */
    String NotificationEndedGettingUserTasks = "kDidEndGettingUserTasksNotification";

    /**
     * Notification sent when failing to get the user tasks assignments.
     */
    String NotificationFailedGettingUserTasks = "kDidReceiveAFaultGettingUserTasksNotification";


}
