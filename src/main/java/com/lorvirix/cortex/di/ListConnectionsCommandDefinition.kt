/*
 * Koin definition that produces a ListConnectionsCommand from one dependency resolved in the
 * scope. Nothing from the definition parameters is read.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.ListConnectionsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ListConnectionsCommandDefinition : Function2<Scope, DefinitionParameters, ListConnectionsCommand> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ListConnectionsCommand {
        return ListConnectionsCommand(scope.get())
    }
}
