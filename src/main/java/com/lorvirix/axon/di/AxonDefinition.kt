/*
 * Constructs the InternalAxon that AxonModuleBlock binds as the MDAxon singleton. It wires that
 * instance with twelve dependencies resolved from the Koin scope.
 */
package com.lorvirix.axon.di

import android.app.Application

import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.ResponseUploader
import com.lorvirix.axon.managers.UserTaskManager
import com.lorvirix.axon.managers.assets.AssetDownloader
import com.lorvirix.axon.managers.localization.ErrorMessageRepository
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.uploader.SampleUploader
import com.lorvirix.axon.model.researchstack.ResearchStackConverter
import com.lorvirix.cortex.api.APIClient
import com.lorvirix.cortex.model.contextobjects.CortexUtils

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AxonDefinition : Function2<Scope, DefinitionParameters, InternalAxon> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InternalAxon {
        // AssetDownloader, ResearchStackConverter and AxonObjectFactory are factory bindings, so
        // this call makes new instances of them that InternalAxon keeps. UserNotificationManager,
        // UserTaskManager, ResponseUploader, SampleUploader and ErrorMessageRepository are singles
        // and are shared with the rest of the module.
        return InternalAxon(scope.get<Application>(), scope.get<AxonSessionInfo>(), scope.get<APIClient>(),
                scope.get<CortexUtils>(), scope.get<UserNotificationManager>(), scope.get<UserTaskManager>(), scope.get<ResponseUploader>(), scope.get<AssetDownloader>(), scope.get<SampleUploader>(),
                scope.get<ResearchStackConverter>(), scope.get<AxonObjectFactory>(), scope.get<ErrorMessageRepository>())
    }

}
