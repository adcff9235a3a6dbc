/*
 * Holds the resources screen's state: a success stream backed by a MediatorLiveData, a stream of
 * error messages, and a lazily created logout stream. Construction seeds the success stream with
 * cached resources. fetchStudyResources attaches the repository's fetch as a one-shot source and
 * routes its response to one stream or the other. After an accepted language change, the study is
 * fetched first, then its resources.
 */
package com.lorvirix.axon.flask.ui.resources

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

class ResourcesViewModel(
    private val context: Application,
    private val studyRepository: StudyRepository,
    private val userRepository: UserRepository,
    private val preferences: PatientAppPreferences
) : AndroidViewModel(context) {

    val resourcesDownloadFailure: MutableLiveData<String> = MutableLiveData()

    /**
     * Repository LiveData are attached here only for a moment: each source removes itself on its
     * first emission, so every response is handled once.
     */
    private val mediator = MediatorLiveData<List<Resource>>()

    /**
     * This returns the mediator itself, so values posted by init and by fetches reach the one
     * stream the fragment observes.
     */
    val resourcesDownloadSuccess: MutableLiveData<List<Resource>>
        get() = mediator

    val userLoggedOut: LiveData<Unit> by lazy { userRepository.getAccountLogoutEvents() }

    init {
        // Start with the cached resources, or an empty list when none are stored.
        resourcesDownloadSuccess.postValue(studyRepository.getStudyResources() ?: emptyList())
    }

    val studyConfiguration: StudyConfiguration
        get() {
            // Throws IllegalStateException instead of handing null to the UI.
            return studyRepository.studyConfiguration ?: error("studyConfiguration cannot be null.")
        }

    /**
     * Fetches new study resources using the [StudyRepository].
     */
    fun fetchStudyResources() {
        with(studyRepository.fetchStudyResources()) {
            mediator.addSource(this) { response ->
                mediator.removeSource(this)
                // A null response counts as success with no resources and posts an empty list.
                val error = response?.error
                if (error != null) {
                    resourcesDownloadFailure.postValue(error.message)
                } else {
                    mediator.postValue(response?.resources ?: emptyList())
                }
            }
        }
    }

    private fun refreshStudyResources() {
        with(studyRepository.fetchStudy()) {
            mediator.addSource(this) { response ->
                mediator.removeSource(this)
                // Resources are fetched only when a study came back; otherwise no stream changes.
                response?.study?.let { fetchStudyResources() }
            }
        }
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request or result, including a cancelled selector, is ignored.
        if (requestCode != AppConstants.REQUEST_LANGUAGE_SELECTOR || resultCode != Activity.RESULT_OK) {
            return
        }

        refreshStudyResources()
    }
}
