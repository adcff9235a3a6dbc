/*
 * Builds an UpdateAccountCommand for Koin from three objects in the invoking scope: the
 * CommandHelper, an UpdateObjectCommand and an UploadImageCommand.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.CommandHelper
import com.lorvirix.cortex.api.commands.account.UpdateAccountCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UpdateAccountCommandDefinition : Function2<Scope, DefinitionParameters, UpdateAccountCommand> {

    /**
     * The arguments are positional, so their order must match the constructor. Both nested
     * commands are resolved from the same scope, so each must be defined there.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UpdateAccountCommand = UpdateAccountCommand(
        scope.get<CommandHelper>(),
        scope.get<UpdateObjectCommand>(),
        scope.get<UploadImageCommand>()
    )
}
