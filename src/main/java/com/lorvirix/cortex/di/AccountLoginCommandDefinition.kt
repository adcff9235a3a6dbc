/*
 * Builds an AccountLoginCommand for Koin from three objects in the invoking scope: the
 * CommandHelper, a GetOrgCommand and the SchemaManager.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.account.AccountLoginCommand
import com.lorvirix.cortex.api.commands.org.GetOrgCommand
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AccountLoginCommandDefinition : Function2<Scope, DefinitionParameters, AccountLoginCommand> {

    /**
     * The arguments are positional, so their order must match the constructor. GetOrgCommand is
     * itself resolved from the scope, so it must be resolvable there too.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountLoginCommand = AccountLoginCommand(
        scope.get<CommandHelper>(),
        scope.get<GetOrgCommand>(),
        scope.get<SchemaManager>()
    )
}
