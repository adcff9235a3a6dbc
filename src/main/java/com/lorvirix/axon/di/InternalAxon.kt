/*
 * Subclasses Axon without adding any behavior or state. Each of the twelve constructor parameters
 * is passed, in the same order, straight to the Axon constructor. The parameters cover the
 * application, the session info, the API client, Cortex utilities, the notification and task
 * managers, the uploaders, the asset downloader, the ResearchStack converter, the object factory
 * and the error message repository. The code compiles only while Axon is open or abstract.
 */
package com.lorvirix.axon.di

import android.app.Application

import com.lorvirix.axon.Axon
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

/**
 * Arguments are matched by position, so any added, removed or reordered parameter in Axon's
 * constructor has to be changed in both lists here.
 */
class InternalAxon(context: Application
                   , sessionInfo: AxonSessionInfo
                   , apiClient: APIClient
                   , cortexUtils: CortexUtils
                   , notificationManager: UserNotificationManager
                   , userTaskManager: UserTaskManager
                   , responseUploder: ResponseUploader
                   , assetDownloader: AssetDownloader
                   , sampleUploader: SampleUploader
                   , researchStackConverter: ResearchStackConverter
                   , axonObjectFactory: AxonObjectFactory
                   , errorMessageRepository: ErrorMessageRepository)
    : Axon(context
                   , sessionInfo
                   , apiClient
                   , cortexUtils
                   , notificationManager
                   , userTaskManager
                   , responseUploder
                   , assetDownloader
                   , sampleUploader
                   , researchStackConverter
                   , axonObjectFactory
                   , errorMessageRepository)
