/*
 * Koin definition function that builds AxonPrefs from the Context resolved in the scope, so a
 * Context definition must be registered there.
 */
package com.lorvirix.axon.di

import android.content.Context

import com.lorvirix.axon.AxonPrefs

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AxonPrefsDefinition : Function2<Scope, DefinitionParameters, AxonPrefs> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AxonPrefs = AxonPrefs(scope.get<Context>())
}
