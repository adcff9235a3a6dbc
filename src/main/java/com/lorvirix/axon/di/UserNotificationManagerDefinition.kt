/*
 * Koin definition function that creates a UserNotificationManager from the Context resolved in the
 * scope; the parameters go unused, so a caller cannot pass another context.
 */
package com.lorvirix.axon.di

import android.content.Context

import com.lorvirix.axon.managers.notification.UserNotificationManager

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UserNotificationManagerDefinition : Function2<Scope, DefinitionParameters, UserNotificationManager> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UserNotificationManager = UserNotificationManager(scope.get<Context>())
}
