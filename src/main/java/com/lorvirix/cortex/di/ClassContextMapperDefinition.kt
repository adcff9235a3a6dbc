/*
 * Builds a ClassContextMapper with no dependencies, and the module shares it as one single.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.ClassContextMapper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ClassContextMapperDefinition : Function2<Scope, DefinitionParameters, ClassContextMapper> {

    override fun invoke(scope: Scope, data: DefinitionParameters) = ClassContextMapper()
}
