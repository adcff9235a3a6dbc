/*
 * Builds a CortexAssert with no dependencies, and the module shares it as one single.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.utils.CortexAssert
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CortexAssertDefinition : Function2<Scope, DefinitionParameters, CortexAssert> {

    override fun invoke(scope: Scope, data: DefinitionParameters) = CortexAssert()
}
