/*
 * Supplies the ErrorMessageRepository singleton as an ErrorMessageRepositoryImpl built with no
 * arguments, ignoring the scope and parameters it receives.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.managers.localization.ErrorMessageRepositoryImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ErrorMessageRepositoryDefinition : Function2<Scope, DefinitionParameters, ErrorMessageRepositoryImpl> {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ErrorMessageRepositoryImpl = ErrorMessageRepositoryImpl()
}
