/*
 * Builds a GetOrgSchemasCommand for Koin. Its one dependency comes from the requesting scope,
 * matched by the constructor parameter's type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.GetOrgSchemasCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetOrgSchemasCommandFactory : Function2<Scope, DefinitionParameters, GetOrgSchemasCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): GetOrgSchemasCommand {
        return GetOrgSchemasCommand(
            scope.get()
        )
    }
}
