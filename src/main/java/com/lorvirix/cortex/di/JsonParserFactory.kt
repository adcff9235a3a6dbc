/*
 * Produces a fresh JsonParser on each call, without looking anything up in the scope.
 */
package com.lorvirix.cortex.di

import com.google.gson.JsonParser

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object JsonParserFactory : Function2<Scope, DefinitionParameters, JsonParser> {

    override fun invoke(scope: Scope, params: DefinitionParameters): JsonParser {
        return JsonParser()
    }
}
