/*
 * Builds a CreateConnectionCommand for Koin by taking its single dependency, the CommandHelper,
 * from the scope that invokes this definition.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.connections.CreateConnectionCommand
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CreateConnectionCommandDefinition : Function2<Scope, DefinitionParameters, CreateConnectionCommand> {

    /**
     * Each invocation constructs a new command, and the definition parameters play no part in it.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CreateConnectionCommand = CreateConnectionCommand(
        scope.get<CommandHelper>()
    )
}
