/*
 * Builds a ListNotificationsCommand for Koin. Its one constructor argument comes from the
 * requesting scope, looked up by the parameter's type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.notifications.ListNotificationsCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ListNotificationsCommandFactory : Function2<Scope, DefinitionParameters, ListNotificationsCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): ListNotificationsCommand {
        return ListNotificationsCommand(scope.get())
    }
}
