/*
 * Koin definition function that builds a new AxonObjectFactory on each call, using nothing from
 * the scope or the parameters.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.AxonObjectFactory

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AxonObjectFactoryDefinition : Function2<Scope, DefinitionParameters, AxonObjectFactory> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AxonObjectFactory = AxonObjectFactory()
}
