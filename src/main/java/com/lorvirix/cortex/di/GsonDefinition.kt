/*
 * Supplies Koin with a Gson by resolving a GsonBuilder from the same scope and calling create().
 * Its configuration therefore comes from that builder's definition.
 */
package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GsonDefinition : Function2<Scope, DefinitionParameters, Gson> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): Gson {
        return scope.get<GsonBuilder>().create()
    }
}
