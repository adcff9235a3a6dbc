/*
 * Koin definition function that builds a CortexParser from the CortexUtils and ClassContextMapper
 * already resolvable in the scope; it ignores the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CortexParserDefinition : Function2<Scope, DefinitionParameters, CortexParser> {
    override fun invoke(scope: Scope, data: DefinitionParameters) =
        CortexParser(scope.get<CortexUtils>(), scope.get<ClassContextMapper>())
}
