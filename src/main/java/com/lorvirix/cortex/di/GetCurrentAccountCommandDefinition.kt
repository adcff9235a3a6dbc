/*
 * Builds a GetCurrentAccountCommand for Koin by taking its single dependency, the CommandHelper,
 * from the scope that invokes this definition.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.account.GetCurrentAccountCommand
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetCurrentAccountCommandDefinition : Function2<Scope, DefinitionParameters, GetCurrentAccountCommand> {

    /**
     * Each invocation constructs a new command, and the definition parameters play no part in it.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetCurrentAccountCommand = GetCurrentAccountCommand(
        scope.get<CommandHelper>()
    )
}
