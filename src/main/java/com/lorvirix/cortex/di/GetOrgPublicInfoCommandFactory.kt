/*
 * Builds a GetOrgPublicInfoCommand for Koin. Its single constructor argument is resolved from the
 * requesting scope using the parameter's declared type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetOrgPublicInfoCommandFactory : Function2<Scope, DefinitionParameters, GetOrgPublicInfoCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): GetOrgPublicInfoCommand {
        return GetOrgPublicInfoCommand(
            scope.get()
        )
    }
}
