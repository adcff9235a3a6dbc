/*
 * Subclasses TaskManager with no added members, handing its seven dependencies straight to the
 * parent constructor.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.TaskManager
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.cortex.api.APIClient
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils

/**
 * Arguments are forwarded by position, so a change to TaskManager's constructor has to be repeated
 * in both parameter lists. Session info comes first here, with the notification center last.
 */
class InternalTaskManager(sessionInfo: AxonSessionInfo
                          , apiClient: APIClient
                          , objectFactory: AxonObjectFactory
                          , userNotificationManager: UserNotificationManager
                          , cortexUtils: CortexUtils
                          , cortexParser: CortexParser
                          , notificationCenter: NotificationCenter)
    : TaskManager(sessionInfo
                          , apiClient
                          , objectFactory
                          , userNotificationManager
                          , cortexUtils
                          , cortexParser
                          , notificationCenter)
