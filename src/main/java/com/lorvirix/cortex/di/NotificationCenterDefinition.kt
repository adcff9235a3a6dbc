package com.lorvirix.cortex.di

import com.lorvirix.cortex.localnotifications.NotificationCenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object NotificationCenterDefinition : Function2<Scope, DefinitionParameters, NotificationCenter> {
    /**
     * Registered as a single, so the InternalNotificationCenter built here is the one shared center.
     */
    override fun invoke(scope: Scope, data: DefinitionParameters): NotificationCenter = scope.get<InternalNotificationCenter>()
}
