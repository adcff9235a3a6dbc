/*
 * Builds a GetConnectionTargetThumbnailCommand for Koin from two scope-resolved dependencies, in
 * the same way as the creator-thumbnail definition. The definition parameters play no part.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.GetConnectionTargetThumbnailCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetConnectionTargetThumbnailCommandDefinition :
    Function2<Scope, DefinitionParameters, GetConnectionTargetThumbnailCommand> {

    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): GetConnectionTargetThumbnailCommand {
        return GetConnectionTargetThumbnailCommand(scope.get(), scope.get())
    }
}
