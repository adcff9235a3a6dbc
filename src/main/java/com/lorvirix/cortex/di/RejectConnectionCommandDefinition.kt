/*
 * Creates a RejectConnectionCommand for Koin, filling its single constructor argument through
 * scope.get(). The definition parameters are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.RejectConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RejectConnectionCommandDefinition :
    Function2<Scope, DefinitionParameters, RejectConnectionCommand> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): RejectConnectionCommand {
        return RejectConnectionCommand(scope.get())
    }
}
