/*
 * Koin definition that constructs an InviteByAccountIdCommand, resolving its single dependency
 * from the scope. Parameters passed at injection time are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.invite.InviteByAccountIdCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteByAccountIdCommandDefinition :
    Function2<Scope, DefinitionParameters, InviteByAccountIdCommand> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): InviteByAccountIdCommand {
        return InviteByAccountIdCommand(scope.get())
    }
}
