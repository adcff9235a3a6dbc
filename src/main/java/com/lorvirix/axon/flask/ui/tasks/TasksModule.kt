/*
 * Registers TasksViewModel with Koin, its six arguments resolved by type.
 */
package com.lorvirix.axon.flask.ui.tasks

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val tasksModule = module {
    viewModel { TasksViewModel(get(), get(), get(), get(), get(), get()) }
}
