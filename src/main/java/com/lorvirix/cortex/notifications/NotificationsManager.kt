/*
 * Holds the session, notification center and push sender id given by its creator, and fetches
 * notifications through the injected list command.
 */
package com.lorvirix.cortex.notifications

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.notifications.ListNotificationsCommand
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo

/**
 * The current account's notifications; senderId is the push sender the app registers with.
 */
open class NotificationsManager(
    val sessionInfo: SessionInfo,
    val notificationCenter: NotificationCenter,
    private val listNotificationsCommand: ListNotificationsCommand,
    val senderId: String
) {
    /**
     * Parameters may be null and go to the command unchanged; results and faults reach the
     * callback from the command.
     */
    fun fetchNotifications(parameters: APIParameters?, callback: ObjectsListCallback<Notification>) =
        listNotificationsCommand.execute(parameters, callback)
}
