/*
 * Builds the InternalTaskManager that the module binds as the UserTaskManager singleton. It hands
 * that manager the session info, API client, object factory, user notification manager, Cortex
 * utilities, parser and notification center.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.cortex.api.APIClient
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TaskManagerDefinition : Function2<Scope, DefinitionParameters, InternalTaskManager> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InternalTaskManager {
        // The AxonObjectFactory passed in is a new factory instance. Resolving this manager also
        // forces the UserNotificationManager singleton into existence.
        return InternalTaskManager(scope.get<AxonSessionInfo>(), scope.get<APIClient>(), scope.get<AxonObjectFactory>(), scope.get<UserNotificationManager>(),
                scope.get<CortexUtils>(), scope.get<CortexParser>(), scope.get<NotificationCenter>())
    }
}
