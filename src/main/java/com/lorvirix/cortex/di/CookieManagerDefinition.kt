/*
 * Supplies a Koin definition function that builds a CustomCookieManager from the scope's File
 * qualified as appFilesFolder and its NotificationCenter.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.CustomCookieManager
import com.lorvirix.cortex.localnotifications.NotificationCenter
import java.io.File
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object CookieManagerDefinition : (Scope, DefinitionParameters) -> CustomCookieManager {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CustomCookieManager {
        // Both values must already be bound in the scope, and the File must carry that exact
        // qualifier.
        return CustomCookieManager(
            scope.get<File>(qualifier = named("appFilesFolder")),
            scope.get<NotificationCenter>()
        )
    }
}
