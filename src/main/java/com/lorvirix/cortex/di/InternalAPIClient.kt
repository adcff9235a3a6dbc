package com.lorvirix.cortex.di

import android.app.Application
import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.api.APIClient
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.network.HttpClient
import com.lorvirix.cortex.notifications.NotificationsManager
import com.lorvirix.cortex.utils.CortexAssert

/**
 * This class is used to create the SDK's APIClient instance. Notice that APIClient takes the httpClient
 * as its third parameter, before the notificationsManager.
 */
class InternalAPIClient constructor(context: Application,
                                    sessionInfo: SessionInfo,
                                    notificationsManager: NotificationsManager,
                                    httpClient: HttpClient,
                                    classContextMapper: ClassContextMapper,
                                    cortexAssert: CortexAssert): APIClient(context, sessionInfo, httpClient, notificationsManager, classContextMapper, cortexAssert)
