/*
 * Builds a ListObjectsCommand for Koin. The scope that asks for it supplies its single dependency,
 * chosen by the constructor parameter's type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ListObjectsCommandFactory : Function2<Scope, DefinitionParameters, ListObjectsCommand> {

    override fun invoke(scope: Scope, params: DefinitionParameters): ListObjectsCommand {
        return ListObjectsCommand(
            scope.get()
        )
    }
}
