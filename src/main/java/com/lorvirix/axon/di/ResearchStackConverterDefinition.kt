/*
 * Creates an InternalResearchStackConverter that needs only the Android Context. As a factory
 * binding, each request gets a new converter.
 */
package com.lorvirix.axon.di

import android.content.Context

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ResearchStackConverterDefinition : Function2<Scope, DefinitionParameters, InternalResearchStackConverter> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InternalResearchStackConverter {
        return InternalResearchStackConverter(scope.get<Context>())
    }
}
