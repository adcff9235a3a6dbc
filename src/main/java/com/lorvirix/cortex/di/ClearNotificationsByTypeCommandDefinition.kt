/*
 * Builds a ClearNotificationsByTypeCommand for Koin by resolving its single constructor dependency
 * from the scope. The definition parameters passed in are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsByTypeCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ClearNotificationsByTypeCommandDefinition :
    Function2<Scope, DefinitionParameters, ClearNotificationsByTypeCommand> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): ClearNotificationsByTypeCommand {
        return ClearNotificationsByTypeCommand(scope.get())
    }
}
