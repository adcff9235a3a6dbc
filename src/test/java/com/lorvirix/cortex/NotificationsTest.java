/*
 * Lists the participant's seeded notifications and clears them, by type for a task context and one
 * by id. The seed holds two notifications, and each test checks the count after clearing.
 */
package com.lorvirix.cortex;

import static org.junit.Assert.assertEquals;

import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.notifications.Notification;
import com.lorvirix.cortex.notifications.NotificationType;
import com.lorvirix.testsupport.Outcome;

import java.util.List;

import org.junit.Test;

public class NotificationsTest extends CortexTestBase {

    private List<Notification> notifications() {
        Outcome<Notification> listed = new Outcome<>();
        api.listNotifications(null, listed);
        listed.ok();
        return listed.list;
    }

    private void clear(NotificationType type, String taskId) {
        Outcome<Void> cleared = new Outcome<>();
        // The context is always a c_tasks object here; only the type and the task id vary.
        api.clearNotifications(type, "c_tasks", new ObjectId(taskId), cleared);
        cleared.ok();
    }

    @Test
    public void listAndClearByType() {
        login();
        assertEquals(backend.seeded("notifications").get("_id").getAsString(), notifications().get(0).getId().stringRepresentation());
        String task = backend.seeded("notifications").getAsJsonObject("context").get("_id").getAsString();
        // Clearing against this id leaves both notifications, as the count of 2 shows.
        clear(NotificationType.Task, "6000000000000000000d0001");
        assertEquals(2, notifications().size());
        // Only the task notification goes; the other kind on the same task stays.
        clear(NotificationType.Task, task);
        List<Notification> left = notifications();
        assertEquals(1, left.size());
        // The one left is the notification of type "message".
        assertEquals("message", left.get(0).stringValueWithPropertyName("type"));
    }

    @Test
    public void clearOne() {
        login();
        Outcome<Void> cleared = new Outcome<>();
        // Clearing the first listed notification by id removes it alone, taking the count from 2
        // to 1.
        api.clearNotification(notifications().get(0).getId(), cleared);
        cleared.ok();
        assertEquals(1, notifications().size());
    }
}
