/*
 * Koin module that builds ErrorViewModel, with its StudyRepository resolved through get().
 */
package com.lorvirix.axon.flask.ui.error

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val errorModule = module {
    viewModel { ErrorViewModel(get()) }
}
