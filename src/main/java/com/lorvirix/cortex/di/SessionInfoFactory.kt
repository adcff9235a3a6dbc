/*
 * Builds a SessionInfo for Koin, wrapping the one dependency that the requesting scope resolves
 * for its constructor parameter.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.SessionInfo

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SessionInfoFactory : Function2<Scope, DefinitionParameters, SessionInfo> {

    override fun invoke(scope: Scope, params: DefinitionParameters): SessionInfo {
        return SessionInfo(scope.get())
    }
}
