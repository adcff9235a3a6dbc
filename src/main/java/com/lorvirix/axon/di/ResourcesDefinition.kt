/*
 * Koin definition that supplies Android Resources from the scope's androidContext, which Koin only
 * has once an Android context was registered at startup.
 */
package com.lorvirix.axon.di

import android.content.res.Resources

import org.koin.android.ext.koin.androidContext

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ResourcesDefinition : Function2<Scope, DefinitionParameters, Resources> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Resources = scope.androidContext().resources
}
