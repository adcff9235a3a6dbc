/*
 * Registers the Axon bindings on a Koin module, pairing each requested type with one of the
 * definition objects in this package. Bindings declared with single pass createdAtStart = false,
 * so each is built on first request and then shared. Bindings declared with factory produce a new
 * instance on each request. Koin resolves dependencies lazily, so the order of these calls does
 * not set construction order.
 */
package com.lorvirix.axon.di

import android.content.res.Resources

import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonPrefs
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.managers.PendingResponseRepository
import com.lorvirix.axon.managers.ResponseUploader
import com.lorvirix.axon.managers.UserTaskManager
import com.lorvirix.axon.managers.assets.AssetDownloader
import com.lorvirix.axon.managers.localization.ErrorMessageRepository
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.uploader.SampleUploader
import com.lorvirix.axon.model.researchstack.ResearchStackConverter

import org.koin.core.module.Module

/**
 * As a Function1<Module, Unit> it has the shape of a Koin module declaration lambda.
 */
object AxonModuleBlock : Function1<Module, Unit> {
    override fun invoke(module: Module) {

        // The type parameter is the lookup key: callers ask for MDAxon and receive the
        // InternalAxon built by AxonDefinition.
        module.single<MDAxon>(qualifier = null, createdAtStart = false, definition = AxonDefinition)

        // Resources may replace an existing definition
        module.single<Resources>(qualifier = null, createdAtStart = false, override = true, definition = ResourcesDefinition)

        // This one session info instance is shared by InternalAxon, the asset downloader, the task
        // manager, the response uploader and the pending-response repository.
        module.single<AxonSessionInfo>(qualifier = null, createdAtStart = false, definition = AxonSessionInfoDefinition)

        module.single<UserNotificationManager>(qualifier = null, createdAtStart = false, definition = UserNotificationManagerDefinition)

        // Requests for UserTaskManager receive the InternalTaskManager built by
        // TaskManagerDefinition.
        module.single<UserTaskManager>(qualifier = null, createdAtStart = false, definition = TaskManagerDefinition)

        module.single<ResponseUploader>(qualifier = null, createdAtStart = false, definition = ResponseUploaderDefinition)

        module.single<SampleUploader>(qualifier = null, createdAtStart = false, definition = SampleUploaderDefinition)

        // AssetDownloader, AxonObjectFactory, AxonPrefs, ResearchStackConverter and
        // PendingResponseRepository are rebuilt on each get. Any singleton holding one of them
        // keeps the copy made when that singleton was built.
        module.factory<AssetDownloader>(qualifier = null, definition = AssetDownloaderDefinition)

        module.factory<AxonObjectFactory>(qualifier = null, definition = AxonObjectFactoryDefinition)

        module.factory<AxonPrefs>(qualifier = null, definition = AxonPrefsDefinition)

        module.factory<ResearchStackConverter>(qualifier = null, definition = ResearchStackConverterDefinition)

        module.factory<PendingResponseRepository>(qualifier = null, definition = PendingResponseRepositoryDefinition)

        module.single<ErrorMessageRepository>(qualifier = null, createdAtStart = false, definition = ErrorMessageRepositoryDefinition)

        // LocalizationHelper resolves MDAxon when first requested, so asking for it builds
        // InternalAxon and all of its dependencies if that has not happened yet.
        module.single<LocalizationHelper>(qualifier = null, createdAtStart = false, definition = LocalizationHelperDefinition)
    }
}
