/*
 * Checks the reminder path end to end against the test backend. After initialize, log-in, study
 * download and task fetch, exactly two repeating alarms exist. Firing one through AlarmReceiver
 * posts a notification whose tap intent names the launcher activity and carries the daily task's
 * id. Leaving the study removes every alarm. The launcher activity and its MAIN/LAUNCHER filter
 * are added to the shadow package manager before log-in, because that package manager knows only
 * what the test registers and the tap intent is asserted to target that activity.
 */
package com.lorvirix.axon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.lorvirix.axon.managers.notification.UserNotificationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Task reminders: scheduled from the ready tasks' assignments, shown when due, cancelled on leaving the study. */
public class RemindersTest extends AxonTestBase {

    @Test
    public void theDailyCheckInIsRemindedAtItsTimesAndOpensTheApp() throws Exception {
        initialize();
        ComponentName launcher = new ComponentName(backend.app, "com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity");
        shadowOf(backend.app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(backend.app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        logIn();
        axon.downloadStudyInformation(new AxonOutcome<>());
        fetchTasks();

        AlarmManager alarms = backend.app.getSystemService(AlarmManager.class);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // There is one alarm per reminder time of the daily task. Each repeats every day and must
        // lie in the future, so a time already past today moves to tomorrow.
        assertEquals(2, scheduled.size());
        List<Integer> hours = new ArrayList<>();
        for (ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            hours.add(at.get(Calendar.HOUR_OF_DAY));
            assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        }
        // Sorting makes the comparison independent of the order in which the shadow lists the
        // alarms.
        hours.sort(null);
        assertEquals(List.of(9, 20), hours);

        // Hands the alarm's saved intent straight to the receiver, as the system would deliver it
        // when the alarm goes off.
        Intent due = shadowOf(scheduled.get(0).operation).getSavedIntent();
        new UserNotificationManager.AlarmReceiver().onReceive(backend.app, due);
        Notification shown = shadowOf(backend.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Your daily check-in is ready.", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(launcher, tap.getComponent());
        assertEquals("6000000000000000000d0003", tap.getStringExtra(UserNotificationManager.EXTRA_TASK_ID));

        // Leaving works on the loaded study, so the test first waits for the background download
        // to finish.
        com.lorvirix.testsupport.TestBackend.waitUntil(() -> axon.getUserStudy() != null);
        AxonOutcome<Void> leave = new AxonOutcome<>();
        axon.leaveStudy(leave);
        leave.ok();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
