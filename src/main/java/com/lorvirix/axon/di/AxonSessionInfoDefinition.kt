/*
 * Koin definition function that assembles AxonSessionInfo from four scope lookups: Context,
 * SessionInfo, AxonPrefs and NotificationCenter. Each must be resolvable in the scope, or get
 * fails; the definition parameters are ignored.
 */
package com.lorvirix.axon.di

import android.content.Context

import com.lorvirix.axon.AxonPrefs
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.SessionInfo

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AxonSessionInfoDefinition : Function2<Scope, DefinitionParameters, AxonSessionInfo> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AxonSessionInfo = AxonSessionInfo(scope.get<Context>(), scope.get<SessionInfo>(), scope.get<AxonPrefs>(), scope.get<NotificationCenter>())
}
