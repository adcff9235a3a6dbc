/*
 * Registers the login view model with Koin, built from dependencies resolved out of the container.
 */
package com.lorvirix.axon.flask.ui.login

import android.app.Application
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Koin module providing the view model associated with the login flow.
 */
val loginModule = module {
    // Declared with viewModel, so each instance is scoped to the requesting owner's view-model
    // lifecycle.
    viewModel {
        // Each get resolves by type; Koin throws when this is requested if a type has no
        // definition.
        LoginViewModel(
                get<Application>(),
                get<UserRepository>(),
                get<StudyRepository>(),
                get<PatientAppPreferences>(),
                get<LocalizationHelper>()
        )
    }
}
