/*
 * Routes incoming push data messages to the user: onMessageReceived takes the "message" entry from
 * the data payload and checks the application-wide foreground flag. If the app is in the
 * foreground, the text goes out as an in-process broadcast for a visible screen to show. Otherwise
 * it is posted as a system notification that opens the initial configuration screen. onNewToken
 * hands each refreshed registration token to the cortex of the injected axon object.
 */
package com.lorvirix.axon.flask.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.FlaskApplication
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity

import org.koin.android.ext.android.inject

/**
 * This class is used to show the firebase notification.
 */
class MDFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Koin resolves this lazily on first access, and only onNewToken reads it.
     */
    private val axon: MDAxon by inject()

    private fun showDialog(messageBody: String) {
        // The broadcast never leaves this process. The "foreground_notification" action and the
        // "foreground_notification_message" extra key must match what the receiving screen
        // registers for, or the message is dropped without any error.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("foreground_notification").apply {
            putExtra("foreground_notification_message", messageBody)
        })
    }

    private fun showNotification(messageBody: String) {
        val intent = Intent(this, InitialConfigurationActivity::class.java)
        // Builds the parent back stack declared for the target activity. Request code 0 with
        // FLAG_UPDATE_CURRENT means every notification shares one PendingIntent whose extras are
        // refreshed.
        val resultPendingIntent: PendingIntent? = TaskStackBuilder.create(this).run {
            addNextIntentWithParentStack(intent)
            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from Android O on. Creating a channel whose ID already exists does
        // not add a second one, so repeating this on every message leaves a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Lorvirix Notifications"
            val description = "Lorvirix notification"
            mNotificationManager.createNotificationChannel(NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                this.description = description
            })
        }

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContentTitle(applicationContext.resources.getText(R.string.app_name))
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(resultPendingIntent)

        // Because the ID is fixed, each new notification replaces the one before it instead of
        // stacking.
        val notificationId = 0 /* ID of notification */
        mNotificationManager.notify(notificationId, notificationBuilder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Messages with no data payload, or with no "message" key in it, produce neither a dialog
        // nor a notification.
        if (remoteMessage.data.isNotEmpty()) {
            remoteMessage.data["message"]?.let {
                val isAppInForeground = FlaskApplication.isAppInForeground
                if (isAppInForeground) {
                    showDialog(it)
                } else if (!isAppInForeground) {
                    showNotification(it)
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (axon.getCortex() != null) {
            axon.getCortex().setFCMRegid(token)
        }
    }

    /**
     * Channel creation and the builder both use this value. Changing it on Android O or later
     * creates a new channel, and the old one stays in system settings.
     */
    val NOTIFICATION_CHANNEL_ID = "lorvirix_channel_id"
}
