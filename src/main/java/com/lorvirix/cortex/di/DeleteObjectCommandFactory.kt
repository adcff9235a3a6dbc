/*
 * Builds a DeleteObjectCommand for Koin. Its one constructor argument comes from the requesting
 * scope, looked up by that parameter's type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.DeleteObjectCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DeleteObjectCommandFactory : Function2<Scope, DefinitionParameters, DeleteObjectCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): DeleteObjectCommand {
        return DeleteObjectCommand(
            scope.get()
        )
    }
}
