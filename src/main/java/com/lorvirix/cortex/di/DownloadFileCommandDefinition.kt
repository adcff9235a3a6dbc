/*
 * Koin definition that creates a DownloadFileCommand with its one dependency resolved from the
 * scope. Any definition parameters are left unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.misc.DownloadFileCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DownloadFileCommandDefinition : Function2<Scope, DefinitionParameters, DownloadFileCommand> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): DownloadFileCommand {
        return DownloadFileCommand(scope.get())
    }
}
