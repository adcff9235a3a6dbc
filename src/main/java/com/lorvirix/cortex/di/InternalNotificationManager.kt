/*
 * Provides a concrete NotificationsManager subclass that adds no behavior of its own.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.notifications.ListNotificationsCommand
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.notifications.NotificationsManager

/**
 * The four constructor arguments are passed to the superclass unchanged, in the same order.
 */
class InternalNotificationManager constructor(sessionInfo: SessionInfo, notificationCenter: NotificationCenter, listNotificationsCommand: ListNotificationsCommand, senderId: String):
        NotificationsManager(sessionInfo, notificationCenter, listNotificationsCommand, senderId)
