/*
 * Holds one task reminder (task id, message text, skip-day count and times of day) and turns it
 * into an Android notification that opens the app through a launcher intent built for that task.
 * It also reduces the textual task id to an int by keeping only its digits, for callers that need
 * a numeric id.
 */
package com.lorvirix.axon.managers.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lorvirix.axon.R;

import java.util.List;

public class TaskNotification {

    public static final int     MAX_ID_INT_LENGTH = 8;
    public String               message;
    public String               taskId;
    public int                  skipDays;
    public List<String>         scheduleTimeOfDays;

    public TaskNotification(String taskId, String message, int skipDays, List<String> scheduleTimeOfDays) {
        this.taskId = taskId;
        this.message = message;
        this.skipDays = skipDays;
        this.scheduleTimeOfDays = scheduleTimeOfDays;
    }

    /**
     * Strips every non-digit and parses at most the first eight digits, so the value stays below
     * Integer.MAX_VALUE. For example, "ab12-34cd5678901" becomes "12345678901", which is cut to
     * "12345678" and gives 12345678. Leading zeros vanish, so "00042" gives 42. An id with no
     * digits leaves an empty string, and Integer.valueOf throws NumberFormatException.
     */
    public static int getTransformedTaskIdToOnlyNumbers(String taskId) {
        String onlyNumbers = taskId.replaceAll("[^0-9]", "");
        return Integer.valueOf(onlyNumbers.length() > MAX_ID_INT_LENGTH ? onlyNumbers.substring(0, MAX_ID_INT_LENGTH) : onlyNumbers);
    }

    public Notification getAsAndroidNotification(@NonNull Context context, boolean isCompleteMessage) {

        // When isCompleteMessage is true, both the title and the body come from string resources,
        // and this task's own message is ignored.
        String title = isCompleteMessage ? context.getString(R.string.md_tasks_available) : context.getString(R.string.md_task_available);

        String message;
        if (isCompleteMessage) {
            message = context.getString(R.string.md_task_compound_message);
        }
        else {
            message = this.message;
        }

        // The launcher intent may be null, and the null check below covers that case; the
        // notification is then built without a tap action.
        Intent notifyIntent = UserNotificationManager.getAppLauncherIntent(context, taskId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_PENDING_TASKS_READY")
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (notifyIntent != null) {
            // FLAG_IMMUTABLE stops other apps from changing the wrapped intent. The request code
            // is always 0, so the system matches this with any earlier PendingIntent whose intent
            // is filter-equal.
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(notifyPendingIntent);
        }

        return builder.build();
    }

    public String getMessage() {
        return message;
    }

    public List<String> getScheduleTimeOfDays() {
        return scheduleTimeOfDays;
    }

    public int getSkipDays() {
        return skipDays;
    }

    /**
     * The storage name is just the task id.
     */
    public String getStorageName() {
        return taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public int getTaskIdNumber() {
        return TaskNotification.getTransformedTaskIdToOnlyNumbers(taskId);
    }
}
