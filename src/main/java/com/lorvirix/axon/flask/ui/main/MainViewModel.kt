/*
 * Backs the main screen with the current study configuration and login state. It also raises a
 * one-shot configError when the base URL or client key string resource contains the text
 * "REPLACE".
 */
package com.lorvirix.axon.flask.ui.main

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository

class MainViewModel constructor(
        context: Application,
        private val studyRepository: StudyRepository,
        private val userRepository: UserRepository
) : AndroidViewModel(context) {
    val configError = SingleLiveEvent<Unit>()

    init {
        val baseUrl = context.getString(R.string.lorvirix_base_url)
        if (baseUrl.contains("REPLACE") || context.getString(R.string.lorvirix_client_key).contains("REPLACE")) {
            // Alert that the base url or client key has not yet been set.
            configError.postValue(Unit)
        }
    }

    /**
     * Read from the repository on each access. It throws IllegalStateException when the repository
     * has no configuration, so callers must not read it before one exists.
     */
    val studyConfiguration: StudyConfiguration
        get() = studyRepository.studyConfiguration
                ?: throw IllegalStateException("studyConfiguration cannot be null.")

    fun isUserLoggedIn() = userRepository.isUserLoggedIn()
}
