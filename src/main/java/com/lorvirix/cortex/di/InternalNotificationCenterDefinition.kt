/*
 * Builds an InternalNotificationCenter from the Android application, and because it is registered
 * as a factory, each lookup gets a new one.
 */
package com.lorvirix.cortex.di

import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InternalNotificationCenterDefinition : Function2<Scope, DefinitionParameters, InternalNotificationCenter> {
    override fun invoke(scope: Scope, data: DefinitionParameters) =
        InternalNotificationCenter(scope.androidApplication())
}
