package com.lorvirix.axon.flask.ui.languageselection

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

/**
 * Lists the study's locales and keeps the one the user picks until it is confirmed.
 */
class LanguageSelectionViewModel(
    private val studyRepository: StudyRepository,
    private val preferences: PatientAppPreferences
) : ViewModel() {

    val studyLocales = MutableLiveData<List<String>>()
    val localeSelected = MutableLiveData<Boolean>()

    val currentLocale: String?
        get() = preferences.preferredLocale

    var selectedLocale: String? = null
        private set

    fun fetchSupportedLocales() {
        studyLocales.value = studyRepository.getStudyPreferredLocale()
    }

    /**
     * From the profile, confirming only makes sense once another locale is picked.
     */
    fun localeSelected(locale: String, fromProfile: Boolean) {
        selectedLocale = locale
        localeSelected.value = !fromProfile || locale != currentLocale
    }

    fun confirmPreferredLocale() {
        preferences.preferredLocale = selectedLocale
    }
}
