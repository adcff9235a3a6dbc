/*
 * Registers WelcomeViewModel with Koin, its two arguments resolved by type.
 */
package com.lorvirix.axon.flask.ui.welcome

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val welcomeModule = module {
    viewModel { WelcomeViewModel(get(), get()) }
}
