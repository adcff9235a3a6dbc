/*
 * View model for error screens. It passes through the study configuration for styling and holds a
 * network flag that starts false and is raised by networkAvailable().
 */
package com.lorvirix.axon.flask.ui.error

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.flask.repositories.StudyRepository

class ErrorViewModel(
    private val studyRepository: StudyRepository
) : ViewModel(), LifecycleObserver {
    val networkAvailable = MutableLiveData<Boolean>().apply { postValue(false) }

    fun getStudyConfiguration() = studyRepository.studyConfiguration

    fun networkAvailable() {
        networkAvailable.postValue(true)
    }
}
