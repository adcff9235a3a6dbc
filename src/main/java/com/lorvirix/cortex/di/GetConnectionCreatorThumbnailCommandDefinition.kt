/*
 * Koin definition for GetConnectionCreatorThumbnailCommand. Both constructor arguments come from
 * scope.get(), each typed by its parameter, so resolution fails if either type has no Koin
 * definition; parameters are unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.GetConnectionCreatorThumbnailCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetConnectionCreatorThumbnailCommandDefinition :
    Function2<Scope, DefinitionParameters, GetConnectionCreatorThumbnailCommand> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): GetConnectionCreatorThumbnailCommand {
        return GetConnectionCreatorThumbnailCommand(scope.get(), scope.get())
    }
}
