/*
 * Koin definition function that builds a ContentDownloaderCommand. It resolves all three
 * constructor dependencies from the scope and ignores the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ContentDownloaderCommandDefinition :
    Function2<Scope, DefinitionParameters, ContentDownloaderCommand> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ContentDownloaderCommand {
        // Each get() infers the type it requests from the constructor parameter in that position.
        return ContentDownloaderCommand(scope.get(), scope.get(), scope.get())
    }
}
