/*
 * Registers a Koin factory for MainViewModel that resolves the application, study repository and
 * user repository by type.
 */
package com.lorvirix.axon.flask.ui.main

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val mainModule = module {
    viewModel {
        MainViewModel(
                get(),
                get(),
                get()
        )
    }
}
