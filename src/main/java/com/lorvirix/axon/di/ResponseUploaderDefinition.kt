/*
 * Assembles the singleton response uploader from the Android Context, session info, API client,
 * task manager, pending-response repository, Cortex parser and utilities, and the notification
 * center.
 */
package com.lorvirix.axon.di

import android.content.Context

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.PendingResponseRepository
import com.lorvirix.axon.managers.UserTaskManager
import com.lorvirix.cortex.api.APIClient
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ResponseUploaderDefinition : Function2<Scope, DefinitionParameters, InternalResponseUploader> {

    /**
     * PendingResponseRepository is a factory binding, so the repository obtained here is created
     * for this uploader alone and kept for its lifetime.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InternalResponseUploader = InternalResponseUploader(scope.get<Context>(), scope.get<AxonSessionInfo>(), scope.get<APIClient>(),
            scope.get<UserTaskManager>(), scope.get<PendingResponseRepository>(), scope.get<CortexParser>(), scope.get<CortexUtils>(), scope.get<NotificationCenter>())
}
