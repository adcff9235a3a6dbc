/*
 * Builds an InternalNotificationManager from the shared session, the notification center and a
 * list-notifications command.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.notifications.ListNotificationsCommand
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InternalNotificationManagerDefinition : Function2<Scope, DefinitionParameters, InternalNotificationManager> {

    /**
     * Both this manager and ListNotificationsCommand are factories, so every lookup builds a fresh
     * manager with its own command. The session and the NotificationCenter stay shared singles.
     */
    override fun invoke(scope: Scope, data: DefinitionParameters) = InternalNotificationManager(
        scope.get<SessionInfo>(),
        scope.get<NotificationCenter>(),
        scope.get<ListNotificationsCommand>(),
        "<INSERT SENDER ID HERE>"
    )
}
