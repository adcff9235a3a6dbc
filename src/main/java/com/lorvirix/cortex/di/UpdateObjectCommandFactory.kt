/*
 * Builds an UpdateObjectCommand for Koin. Its single dependency comes from the requesting scope,
 * chosen by the constructor parameter's type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object UpdateObjectCommandFactory : Function2<Scope, DefinitionParameters, UpdateObjectCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): UpdateObjectCommand {
        return UpdateObjectCommand(
            scope.get()
        )
    }
}
