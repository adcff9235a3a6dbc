/*
 * Builds the Retrofit REST interface for the API, taking its endpoint and log level from the
 * session config.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.LogLevel
import com.lorvirix.cortex.api.LorvirixAPI
import com.lorvirix.cortex.model.SessionInfo
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit.RestAdapter
import retrofit.client.OkClient

object LorvirixAPIDefinition : Function2<Scope, DefinitionParameters, LorvirixAPI> {

    /**
     * Reads SessionInfo.config at creation and throws IllegalStateException when no config is set.
     * As a single it is built only once, so the URL and log level stay fixed for the rest of the
     * container's life.
     */
    override fun invoke(scope: Scope, data: DefinitionParameters): LorvirixAPI = scope.get<SessionInfo>().config?.let {
        // For example, a baseUrl of B with an orgName of acme gives the endpoint B/acme/v2.
        val baseUrl = "${it.baseUrl}/${it.orgName}/v2"
        // Used as an expression, this when must cover every LogLevel value, so adding a new value
        // fails to compile until it is mapped here.
        val logLevel = when (it.logLevel) {
            LogLevel.BASIC -> RestAdapter.LogLevel.BASIC
            LogLevel.HEADERS -> RestAdapter.LogLevel.HEADERS
            LogLevel.HEADERS_AND_ARGS -> RestAdapter.LogLevel.HEADERS_AND_ARGS
            LogLevel.FULL -> RestAdapter.LogLevel.FULL
            LogLevel.NONE -> RestAdapter.LogLevel.NONE
        }

        // The OkClient single wraps the shared OkHttpClient, so API calls use the same HTTP client
        // instance as the rest of the stack.
        val restAdapter = RestAdapter.Builder()
            .setClient(scope.get<OkClient>())
            .setEndpoint(baseUrl)
            .setLogLevel(logLevel)
            .build()

        restAdapter.create(LorvirixAPI::class.java)
    } ?: throw IllegalStateException("Cortex not initialized yet, you need to call #initialize() first.")
}
