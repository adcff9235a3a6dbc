/*
 * Exposes the study name and configuration to the welcome screen through getters. Each read
 * returns the current value from preferences and the repository, not one taken when the view model
 * was made.
 */
package com.lorvirix.axon.flask.ui.welcome

import androidx.lifecycle.ViewModel
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

class WelcomeViewModel(
    private val studyRepository: StudyRepository,
    private val preferences: PatientAppPreferences
) : ViewModel() {

    val studyName: String?
        get() = preferences.currentStudyName

    val studyConfiguration: StudyConfiguration?
        get() = studyRepository.studyConfiguration
}
