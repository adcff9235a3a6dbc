/*
 * Gives Koin an OkHttpClient with default settings, built without any scope lookups. Each invoke
 * call makes a new client instance.
 */
package com.lorvirix.cortex.di

import com.squareup.okhttp.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OkHttpClientDefinition : Function2<Scope, DefinitionParameters, OkHttpClient> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): OkHttpClient {
        return OkHttpClient()
    }
}
