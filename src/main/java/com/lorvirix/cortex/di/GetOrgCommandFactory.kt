/*
 * Builds a GetOrgCommand for Koin from two dependencies. The requesting scope resolves each one by
 * the type of its constructor parameter.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.GetOrgCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetOrgCommandFactory : Function2<Scope, DefinitionParameters, GetOrgCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): GetOrgCommand {
        return GetOrgCommand(
            scope.get(),
            scope.get()
        )
    }
}
