package com.lorvirix.cortex.di

import com.lorvirix.cortex.notifications.NotificationsManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object NotificationsManagerDefinition : Function2<Scope, DefinitionParameters, NotificationsManager> {
    /**
     * Registered as a single, so the InternalNotificationManager built here is the one shared manager.
     */
    override fun invoke(scope: Scope, data: DefinitionParameters): NotificationsManager = scope.get<InternalNotificationManager>()
}
