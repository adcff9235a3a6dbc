/*
 * Registers a Koin view model factory that builds InitialConfigurationViewModel from six injected
 * dependencies.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val initialConfigurationModule = module {

  viewModel { (InitialConfigurationViewModel(get(), get(), get(), get(), get(), get())) }
}
