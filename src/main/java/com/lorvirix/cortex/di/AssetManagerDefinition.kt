package com.lorvirix.cortex.di

import android.content.Context
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.localnotifications.NotificationCenter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Registered as a single, so every file cache lookup shares one inventory and one key.
 */
object AssetManagerDefinition : Function2<Scope, DefinitionParameters, AssetManager> {

    override fun invoke(scope: Scope, data: DefinitionParameters) =
        AssetManager(scope.get<Context>(), false, scope.get<NotificationCenter>())
}
