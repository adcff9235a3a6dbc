/*
 * Builds a GetObjectCommand for Koin, taking its one dependency from the requesting scope by the
 * constructor parameter's type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.GetObjectCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetObjectCommandFactory : Function2<Scope, DefinitionParameters, GetObjectCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): GetObjectCommand {
        return GetObjectCommand(
            scope.get()
        )
    }
}
