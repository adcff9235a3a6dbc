/*
 * Builds the HttpClient from the session, the KOIN_GSON Gson, the parser, the utilities and a
 * JsonParser.
 */
package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.network.HttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object HttpClientDefinition : Function2<Scope, DefinitionParameters, HttpClient> {

    /**
     * As a single, these lookups run once, on first use. The CortexUtils it receives is a fresh
     * factory instance that this client keeps for its whole lifetime.
     */
    override fun invoke(scope: Scope, data: DefinitionParameters) =
        HttpClient(
            scope.get<SessionInfo>(),
            scope.get<Gson>(named(KOIN_GSON)),
            scope.get<CortexParser>(),
            scope.get<CortexUtils>(),
            scope.get<JsonParser>()
        )
}
