/*
 * Creates an InternalPendingResponseRepositoryImpl from the Android Context and the shared session
 * info. Because it is registered as a factory, each injection gets a separate instance.
 */
package com.lorvirix.axon.di

import android.content.Context

import com.lorvirix.axon.AxonSessionInfo

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PendingResponseRepositoryDefinition : Function2<Scope, DefinitionParameters, InternalPendingResponseRepositoryImpl> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): InternalPendingResponseRepositoryImpl = InternalPendingResponseRepositoryImpl(scope.get<Context>(), scope.get<AxonSessionInfo>())
}
