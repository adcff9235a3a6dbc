/*
 * Registers ResourcesViewModel with Koin, its four arguments resolved by type.
 */
package com.lorvirix.axon.flask.ui.resources

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val resourcesModule = module {
    viewModel { ResourcesViewModel(get(), get(), get(), get()) }
}
