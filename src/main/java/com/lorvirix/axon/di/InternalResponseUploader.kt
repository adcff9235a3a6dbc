/*
 * Subclasses UserResponseUploader without adding members, passing all eight constructor parameters
 * through in their declared order.
 */
package com.lorvirix.axon.di

import android.content.Context

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.PendingResponseRepository
import com.lorvirix.axon.managers.UserResponseUploader
import com.lorvirix.axon.managers.UserTaskManager
import com.lorvirix.cortex.api.APIClient
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils

/**
 * The parent receives exactly the context, session info, API client, task manager,
 * pending-response repository, parser, utilities and notification center given here. Because the
 * order is positional, a change to the parent's signature must be mirrored in both lists.
 */
class InternalResponseUploader(context: Context
                               , sessionInfo: AxonSessionInfo
                               , apiClient: APIClient
                               , taskManager: UserTaskManager
                               , pendingResponseRepository: PendingResponseRepository
                               , cortexParser: CortexParser
                               , cortexUtils: CortexUtils
                               , notificationCenter: NotificationCenter)
    : UserResponseUploader(context
                                 , sessionInfo
                                 , apiClient
                                 , taskManager
                                 , pendingResponseRepository
                                 , cortexParser
                                 , cortexUtils
                                 , notificationCenter)
