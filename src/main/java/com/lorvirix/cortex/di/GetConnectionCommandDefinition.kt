/*
 * Builds a GetConnectionCommand for Koin by taking its single dependency, the CommandHelper, from
 * the scope that invokes this definition.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.connections.GetConnectionCommand
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetConnectionCommandDefinition : Function2<Scope, DefinitionParameters, GetConnectionCommand> {

    /**
     * Each invocation constructs a new command, and the definition parameters play no part in it.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetConnectionCommand = GetConnectionCommand(
        scope.get<CommandHelper>()
    )
}
