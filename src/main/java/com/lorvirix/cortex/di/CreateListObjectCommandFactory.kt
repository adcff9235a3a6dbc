/*
 * Builds a CreateListObjectCommand for Koin from two dependencies that the requesting scope
 * supplies.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.CreateListObjectCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CreateListObjectCommandFactory : Function2<Scope, DefinitionParameters, CreateListObjectCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): CreateListObjectCommand {
        // Each scope.get() takes its type from the constructor slot it fills, so both lookups
        // follow the constructor's parameter order.
        return CreateListObjectCommand(
            scope.get(),
            scope.get()
        )
    }
}
