/*
 * Drives MDFirebaseMessagingService directly, built by Robolectric, with a data message whose
 * "message" entry holds the text. A dialog appears when the app is in the foreground and a
 * notification when it is not. A new token must end up as the Cortex client's FCM registration id.
 */
package com.lorvirix.axon.flask.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.lorvirix.axon.Axon;
import com.lorvirix.axon.flask.FlaskApplication;
import com.lorvirix.testsupport.AppTestBase;
import com.lorvirix.testsupport.Views;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Push messages: a dialog in the foreground, a notification otherwise, and a new token sent on. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    /**
     * Only the data payload is set, and the text shown in the dialog or notification comes from
     * its "message" key.
     */
    private static RemoteMessage message(String text) {
        return new RemoteMessage.Builder("app@fcm").addData("message", text).build();
    }

    @Test
    public void foregroundMessageShowsADialog() throws Exception {
        // Robolectric starts no providers: lifecycle-process's one lets ProcessLifecycleOwner report ON_START.
        startDeclaredProvider("com.lorvirix.axon.flask.lifecycle-process");
        openMainLoggedIn();
        // Sent after the main screen is open and reported as started, so the app counts as in the
        // foreground.
        Robolectric.buildService(MDFirebaseMessagingService.class).create().get().onMessageReceived(message("Check-in time"));
        // Waits until the latest dialog exists and its window shows the message text.
        await("the dialog", () -> ShadowDialog.getLatestDialog() != null
                && Views.showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Check-in time"));
    }

    @Test
    public void backgroundMessageShowsANotification() {
        // Forcing the background state makes the service post a notification instead of a dialog.
        FlaskApplication.Companion.setAppInForeground(false);
        Robolectric.buildService(MDFirebaseMessagingService.class).create().get().onMessageReceived(message("Check-in time"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Check-in time", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsHandedToTheApiClient() {
        openMainLoggedIn();
        Robolectric.buildService(MDFirebaseMessagingService.class).create().get().onNewToken("token-123");
        // The token reaches the shared Axon instance's Cortex client.
        assertEquals("token-123", Axon.sharedInstance().getCortex().getFCMRegid());
    }
}
