/*
 * Builds a CreateObjectCommand for Koin, resolving its one dependency from the requesting scope by
 * the constructor parameter's type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.CreateObjectCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CreateObjectCommandFactory : Function2<Scope, DefinitionParameters, CreateObjectCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): CreateObjectCommand {
        return CreateObjectCommand(scope.get())
    }
}
