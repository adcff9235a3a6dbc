/*
 * Builds a ClearNotificationsCommand for Koin, filling its one constructor argument with whatever
 * the requesting scope holds for that parameter's type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ClearNotificationsCommandFactory : Function2<Scope, DefinitionParameters, ClearNotificationsCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): ClearNotificationsCommand {
        return ClearNotificationsCommand(scope.get())
    }
}
