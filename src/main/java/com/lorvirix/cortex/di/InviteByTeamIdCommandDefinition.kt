/*
 * Builds an InviteByTeamIdCommand for Koin. Its only constructor argument is looked up in the
 * scope by type, and the definition parameters are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.invite.InviteByTeamIdCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteByTeamIdCommandDefinition : Function2<Scope, DefinitionParameters, InviteByTeamIdCommand> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): InviteByTeamIdCommand {
        return InviteByTeamIdCommand(scope.get())
    }
}
