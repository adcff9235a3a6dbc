/*
 * Koin module that provides LanguageSelectionViewModel, resolving both of its constructor
 * dependencies from Koin.
 */
package com.lorvirix.axon.flask.ui.languageselection

import org.koin.android.viewmodel.dsl.viewModel
import org.koin.dsl.module

val languageSelectionModule = module {
    viewModel { LanguageSelectionViewModel(get(), get()) }
}
