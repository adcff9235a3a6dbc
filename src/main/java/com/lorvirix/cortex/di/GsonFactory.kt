/*
 * Produces a Gson for Koin from the GsonBuilder that the scope provides, with pretty printing
 * turned on.
 */
package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GsonFactory : Function2<Scope, DefinitionParameters, Gson> {

    override fun invoke(scope: Scope, params: DefinitionParameters): Gson {
        // setPrettyPrinting changes the builder itself, so the setting stays on that builder.
        return scope.get<GsonBuilder>()
            .setPrettyPrinting().create()
    }
}
