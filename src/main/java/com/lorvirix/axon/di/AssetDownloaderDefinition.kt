/*
 * Koin definition that builds an AxonAssetDownloader from dependencies resolved in the scope it is
 * invoked with.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.UserTaskManager
import com.lorvirix.axon.managers.assets.AxonAssetDownloader
import com.lorvirix.cortex.api.APIClient
import com.lorvirix.cortex.localnotifications.NotificationCenter

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AssetDownloaderDefinition : Function2<Scope, DefinitionParameters, AxonAssetDownloader> {
    /**
     * The output directory is read from AxonSessionInfo at creation time. AxonModuleBlock
     * registers this definition as a factory, so every injection runs this code again.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = AxonAssetDownloader(scope.get<APIClient>(), scope.get<UserTaskManager>(), scope.get<NotificationCenter>(), scope.get<AxonSessionInfo>().generalOutputDirectory)

}
