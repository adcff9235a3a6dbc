/*
 * Koin definition function that creates a fresh CortexUtils with no dependencies, ignoring the
 * scope and parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.contextobjects.CortexUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CortexUtilsDefinition : Function2<Scope, DefinitionParameters, CortexUtils> {
    override fun invoke(scope: Scope, data: DefinitionParameters) = CortexUtils()
}
