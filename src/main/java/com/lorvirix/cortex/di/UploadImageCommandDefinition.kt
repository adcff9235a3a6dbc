/*
 * Builds an UploadImageCommand for Koin with its single dependency taken from the scope. Any
 * parameters passed to the definition are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UploadImageCommandDefinition : Function2<Scope, DefinitionParameters, UploadImageCommand> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): UploadImageCommand {
        return UploadImageCommand(scope.get())
    }
}
