/*
 * Wraps the shared OkHttpClient single in Retrofit's OkClient adapter, so the REST adapter can
 * send requests through it.
 */
package com.lorvirix.cortex.di

import com.squareup.okhttp.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import retrofit.client.OkClient

object OkClientDefinition : Function2<Scope, DefinitionParameters, OkClient> {

    override fun invoke(scope: Scope, data: DefinitionParameters) = OkClient(scope.get<OkHttpClient>())
}
