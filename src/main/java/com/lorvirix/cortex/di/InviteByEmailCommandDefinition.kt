/*
 * Creates an InviteByEmailCommand for Koin with one scope-resolved constructor argument. The
 * supplied definition parameters are left unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.invite.InviteByEmailCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteByEmailCommandDefinition :
    Function2<Scope, DefinitionParameters, InviteByEmailCommand> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): InviteByEmailCommand {
        return InviteByEmailCommand(scope.get())
    }
}
