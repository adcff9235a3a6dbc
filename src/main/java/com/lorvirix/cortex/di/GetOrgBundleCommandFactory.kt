/*
 * Builds a GetOrgBundleCommand for Koin. Both constructor arguments are resolved from the
 * requesting scope, each by the type of its own slot.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.GetOrgBundleCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetOrgBundleCommandFactory : Function2<Scope, DefinitionParameters, GetOrgBundleCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): GetOrgBundleCommand {
        return GetOrgBundleCommand(
            scope.get(),
            scope.get()
        )
    }
}
