package com.lorvirix.axon.managers;

import android.content.BroadcastReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvirix.axon.model.task.Task;

import java.util.ArrayList;

import org.researchstack.backbone.result.TaskResult;

/**
 * Uploader that handle uploading the user final Response/Result for the tasks.
 */
public interface ResponseUploader {
    /**
     * @return A Array with a list of ids of all the tasks in which the user is
     * in the process of sending results.
     */
    ArrayList<String> getUploadingResponseTaskIds();

    /**
     * @return A Array with a list of ids of all the tasks in which results upload failed.
     */
    ArrayList<String> getFailedResponseTaskIds();

    /**
     * Adds an observer to all notifications related to the ResponseUploader
     *
     * @param observer the object observing notifications.
     * @param receiver the receiver of the notifications broadcasts.
     */
    void addObserverToAllNotifications(Object observer, BroadcastReceiver receiver);

    /**
     * Removes all the cached failed tasks in which users failed to upload results.
     */
    void discardAllFailedTasks();

    /**
     * Send Response/Result for a given task.
     *
     * @param taskAssignment the task for which to send the response.
     */
    void sendResponse(@NonNull Task taskAssignment, @NonNull TaskResult result);

    /**
     * Check if a response for a given taskReference is in the process of being uploaded (in the
     * async queue).
     *
     * @param taskAssignment the task that will be ask if is being uploaded.
     * @return true if the task is being uploaded.
     */
    boolean isUploading(@NonNull Task taskAssignment);

    /**
     * Check if a task from which the results failed to upload.
     *
     * @param taskAssignment the task from which we might have to check for failed results upload.
     * @return true if the task upload results has failed.
     */
    boolean hasFailedResponse(@NonNull Task taskAssignment);

    /**
     * Retry sending results for a given task in which the results upload failed.
     *
     * @param taskAssignment the failed assignment in which the user is trying to resent the results
     *                       for.
     */
    void retrySendingResponse(@NonNull Task taskAssignment);

    /**
     * This is for saving the consent document once a signature
     * was done in the consentSection step.
     *
     * @return the path where for saving the consent documents.
     */
    @Nullable
    String getConsentDocumentsPathForCurrentUser();

    /**
     * These values are the notification names observers match on by exact string, so changing one
     * silently detaches every receiver registered under the old text. The field names can be
     * renamed freely. The values must stay distinct from each other and from names used by other
     * managers that post to the same notification center.
     */
    String NotificationPreparingToSendResponseToTask = "kPrepareTaskResponseNotification";
    String NotificationFailedToSendResponseToTask = "kFailedToSendResponseToTaskNotification";
    String NotificationStartedToSendResponseToTask = "kStartedToSendResponseToTaskNotification";
    String NotificationProgressSendResponseToTask = "kProgressToTaskResponseNotification";
    String NotificationCompletedSendResponseToTask = "kCompletedResponseToTaskNotification";
    /**
     * The text of this value differs in spelling from the field name. Observers depend on the
     * value as written, so it must stay exactly as it is.
     */
    String NotificationGeneratedConsentPDF = "kGeneratedConstentPDFkNotification";
}
