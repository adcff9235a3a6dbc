/*
 * Builds an UpdateOrgCommand for Koin. Both of its constructor arguments are resolved from the
 * requesting scope, each by its parameter type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.UpdateOrgCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UpdateOrgCommandFactory : Function2<Scope, DefinitionParameters, UpdateOrgCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): UpdateOrgCommand {
        return UpdateOrgCommand(
            scope.get(),
            scope.get()
        )
    }
}
