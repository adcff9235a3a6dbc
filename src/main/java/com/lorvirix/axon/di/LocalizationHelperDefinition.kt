/*
 * Builds the LocalizationHelper around the MDAxon resolved from the scope. Creating it therefore
 * also creates the shared InternalAxon if it does not exist yet.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.managers.localization.LocalizationHelper

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LocalizationHelperDefinition : Function2<Scope, DefinitionParameters, LocalizationHelper> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): LocalizationHelper = LocalizationHelper(scope.get<MDAxon>())
}
