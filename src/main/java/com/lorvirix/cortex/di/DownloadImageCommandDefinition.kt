/*
 * Creates a DownloadImageCommand for Koin. Both constructor arguments are pulled from the scope by
 * their inferred types, and the definition parameters are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DownloadImageCommandDefinition : Function2<Scope, DefinitionParameters, DownloadImageCommand> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): DownloadImageCommand {
        return DownloadImageCommand(scope.get(), scope.get())
    }
}
