/*
 * Schedules task reminders as repeating alarms and shows them as notifications when they fire.
 * scheduleNotifications first cancels every alarm recorded in shared preferences. It then sets one
 * repeating alarm per task and time of day, and records that alarm's key, "taskId HH:mm", so a
 * later call or a cancel can find it again. Each key's hash is the request code of its broadcast
 * PendingIntent, which ties an alarm to its key. AlarmReceiver rebuilds a notification from the
 * task id and message carried by the alarm's intent, and posts it on one channel.
 */
package com.lorvirix.axon.managers.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.Nullable;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.utils.AxonUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Local reminders for the tasks that are ready: each task assignment's notification fires at its
 * times of day, every (skip days + 1) days, until the next task fetch or leaving the study replaces
 * them.
 */
public class UserNotificationManager {

    public static final String CHANNEL_ID = "CHANNEL_PENDING_TASKS_READY";
    public static final String EXTRA_TASK_ID = "taskId";
    /**
     * The set of scheduled alarm keys is kept in this preferences file under this key, so alarms
     * set by an earlier process can still be cancelled.
     */
    public static final String PREFS = "axon_notifications";
    public static final String KEY_SCHEDULED = "scheduled";

    public final Context context;

    public UserNotificationManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the app at the given task.
     */
    @Nullable
    public static Intent getAppLauncherIntent(Context context, String taskId) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return intent == null ? null : intent.putExtra(EXTRA_TASK_ID, taskId);
    }

    /**
     * Replaces the scheduled reminders by those of the given assignments (task id → assignment).
     */
    public void scheduleNotifications(Map<String, TaskAssignment> rules) {
        // Cancelling first means assignments dropped since the last fetch lose their alarms.
        cancelCurrentScheduledLocalNotifications(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Set<String> scheduled = new HashSet<>();
        for (TaskAssignment assignment : rules.values()) {
            TaskNotification notification = assignment == null ? null : assignment.getNotification();
            if (notification == null || notification.getScheduleTimeOfDays() == null) {
                continue;
            }
            for (String time : notification.getScheduleTimeOfDays()) {
                Intent intent = new Intent(context, AlarmReceiver.class).putExtra(EXTRA_TASK_ID, notification.getTaskId())
                        .putExtra("message", notification.getMessage());
                // The same task and time give the same key, and so the same PendingIntent, so a
                // repeated time replaces its alarm instead of adding a second one.
                String key = notification.getTaskId() + " " + time;
                // Skip days stretch the period: 2 skip days give INTERVAL_DAY * 3, a reminder
                // every third day, and 0 gives a daily one.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTimeOfDay(time, System.currentTimeMillis()),
                        AlarmManager.INTERVAL_DAY * (notification.getSkipDays() + 1), pendingIntent(key, intent));
                scheduled.add(key);
            }
        }
        prefs().edit().putStringSet(KEY_SCHEDULED, scheduled).apply();
    }

    public void cancelCurrentScheduledLocalNotifications(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String key : prefs().getStringSet(KEY_SCHEDULED, new HashSet<>())) {
            // An intent without extras still matches the scheduled one, because PendingIntent
            // matching ignores extras; only the component and the request code must agree.
            PendingIntent pendingIntent = pendingIntent(key, new Intent(context, AlarmReceiver.class));
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        prefs().edit().remove(KEY_SCHEDULED).apply();
    }

    /**
     * The next moment at the time of day "HH:mm", from now on.
     */
    public static long nextTimeOfDay(String time, long now) {
        // The time is turned into seconds and back, and the first two entries of the result are
        // used as hour and minute.
        int[] hourAndMinute = AxonUtils.hoursAndMinutesFromSeconds(AxonUtils.getSecondsFromHourOfDay(time));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hourAndMinute[0]);
        calendar.set(Calendar.MINUTE, hourAndMinute[1]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time already passed today, or exactly now, moves to tomorrow: at 14:30, "09:00" gives
        // 09:00 the next day, while "18:00" stays today.
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar.getTimeInMillis();
    }

    private PendingIntent pendingIntent(String key, Intent intent) {
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing match, such as a changed
        // message.
        return PendingIntent.getBroadcast(context, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Shows the reminder an alarm carries.
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.md_tasks_available), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Only the task id and the message travel in the alarm, so the notification is rebuilt
            // with 0 skip days and no times.
            TaskNotification notification = new TaskNotification(intent.getStringExtra(EXTRA_TASK_ID), intent.getStringExtra("message"), 0, null);
            manager.notify(notification.getTaskIdNumber(), notification.getAsAndroidNotification(context, false));
        }
    }
}
