/*
 * Registers ProfileViewModel with Koin, resolving its seven constructor arguments by type.
 */
package com.lorvirix.axon.flask.ui.profile

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val profileModule = module {
    viewModel { ProfileViewModel(get(), get(), get(), get(), get(), get(), get()) }
}
