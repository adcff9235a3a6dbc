/*
 * Builds a RegisterAccountCommand for Koin from three objects in the invoking scope: the
 * CommandHelper, a GetOrgCommand and an UploadImageCommand.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.account.RegisterAccountCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.org.GetOrgCommand
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RegisterAccountCommandDefinition : Function2<Scope, DefinitionParameters, RegisterAccountCommand> {

    /**
     * The arguments are positional, so their order must match the constructor. Both nested
     * commands are resolved from the same scope, so each must be defined there.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RegisterAccountCommand = RegisterAccountCommand(
        scope.get<CommandHelper>(),
        scope.get<GetOrgCommand>(),
        scope.get<UploadImageCommand>()
    )
}
