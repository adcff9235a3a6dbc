/*
 * Builds an AssetUploader for Koin from the SessionInfo and the NotificationCenter, both taken
 * from the scope that invokes this definition.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AssetUploaderDefinition : Function2<Scope, DefinitionParameters, AssetUploader> {

    /**
     * The arguments are positional, so SessionInfo must stay first and NotificationCenter second
     * to match the constructor.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AssetUploader = AssetUploader(
        scope.get<SessionInfo>(),
        scope.get<NotificationCenter>()
    )
}
