/*
 * Builds the InternalAPIClient that the module exposes under the APIClient type, wiring it to the
 * Android application, the session, the notifications manager, the HTTP client, the class mapper
 * and the assert helper.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.network.HttpClient
import com.lorvirix.cortex.notifications.NotificationsManager
import com.lorvirix.cortex.utils.CortexAssert
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InternalAPIClientDefinition : Function2<Scope, DefinitionParameters, InternalAPIClient> {

    /**
     * androidApplication() works only when Koin was started with an Android context. Otherwise
     * this lookup fails when the client is first requested.
     */
    override fun invoke(scope: Scope, data: DefinitionParameters) =
        InternalAPIClient(
            scope.androidApplication(),
            scope.get<SessionInfo>(),
            scope.get<NotificationsManager>(),
            scope.get<HttpClient>(),
            scope.get<ClassContextMapper>(),
            scope.get<CortexAssert>()
        )
}
