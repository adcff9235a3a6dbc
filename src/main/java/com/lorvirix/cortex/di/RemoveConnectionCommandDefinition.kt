/*
 * Koin definition for RemoveConnectionCommand that resolves its one dependency from the scope by
 * type. The definition parameters are not used.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.RemoveConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RemoveConnectionCommandDefinition :
    Function2<Scope, DefinitionParameters, RemoveConnectionCommand> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): RemoveConnectionCommand {
        return RemoveConnectionCommand(scope.get())
    }
}
