/*
 * Checks input locally before any call to the repositories. Every outcome is reported through two
 * events: message carries text for the screen, and verified fires once the PIN is accepted.
 * Prompts are looked up in the preferred locale from PatientAppPreferences. Faults use the SDK's
 * localized error text when it has one.
 */
package com.lorvirix.axon.flask.ui.verification

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observeOnce
import com.lorvirix.cortex.model.Fault

/**
 * Checks the invitation PIN sent to the user's email, or asks for a new one.
 */
class VerificationViewModel(
    private val context: Application,
    private val studyRepository: StudyRepository,
    private val userRepository: UserRepository,
    private val preferences: PatientAppPreferences,
    private val axon: MDAxon
) : AndroidViewModel(context) {

    /**
     * Fires with Unit only after a successful PIN check; the activity finishes on it.
     */
    val verified = SingleLiveEvent<Unit>()
    val message = SingleLiveEvent<String>()

    fun verify(email: String, pin: String) {
        // An empty email or PIN stops here with a localized prompt, and no request is made.
        if (email.isEmpty() || pin.isEmpty()) {
            message.value = getLocalizedString(context, preferences.preferredLocale, R.string.verification_empty_fields_text)
            return
        }
        studyRepository.verifyInvitationPin(email, pin).observeOnce { response ->
            val fault = response.fault
            if (fault == null) {
                // The user is marked email-verified before verified fires, so anything reacting to
                // the event already sees the flag set.
                userRepository.wasUserEmailVerified(true)
                verified.value = Unit
            } else {
                showFault(fault)
            }
        }
    }

    fun resendPin(email: String) {
        if (email.isEmpty()) {
            message.value = getLocalizedString(context, preferences.preferredLocale, R.string.login_empty_email_text)
            return
        }
        // The callback messages use postValue, here and in showFault, so they can be delivered
        // from whichever thread runs the callback.
        userRepository.resendVerificationPin(email, object : SuccessOrFaultCallback {
            override fun onSuccess() {
                message.postValue(getLocalizedString(context, preferences.preferredLocale, R.string.verification_pin_sent_text))
            }

            override fun onFault(fault: Fault) = showFault(fault)
        })
    }

    private fun showFault(fault: Fault) {
        // Prefers the SDK's localized text for the fault in the preferred locale, and falls back
        // to the fault's own message when there is none.
        message.postValue(axon.getLocalizedError(fault, preferences.preferredLocale) ?: fault.message)
    }
}
