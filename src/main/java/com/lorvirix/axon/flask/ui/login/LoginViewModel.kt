/*
 * Drives the login screen through single-shot SingleLiveEvent fields, answering each action by
 * setting one of them. Input is validated, then UserRepository or StudyRepository is called. A
 * password login that returns an account sets loginSuccess and then downloads the study, which
 * ends in study or studyDownloadFault; a login fault is localized first. Fingerprint login starts
 * in onResume and hands the decrypted stored password out through decryptedPassword. The
 * fingerprint request is cancelled in onPause and onDestroy through the shared cancellationSignal.
 */
package com.lorvirix.axon.flask.ui.login

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import androidx.lifecycle.AndroidViewModel
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.CryptUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observeOnce
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault

/**
 * Logs the user in (by password, or by the password stored for fingerprint login), then downloads
 * the study before the main screen opens.
 */
class LoginViewModel(
    private val context: Application,
    private val userRepository: UserRepository,
    private val studyRepository: StudyRepository,
    private val preferences: PatientAppPreferences,
    private val localizationHelper: LocalizationHelper
) : AndroidViewModel(context) {

    val populateEmail = SingleLiveEvent<String>()
    val launchMain = SingleLiveEvent<Unit>()
    val study = SingleLiveEvent<Study>()
    val studyDownloadFault = SingleLiveEvent<Unit>()
    val progressText = SingleLiveEvent<String>()
    val fault = SingleLiveEvent<Fault>()
    val decryptedPassword = SingleLiveEvent<String>()
    val authenticationFailed = SingleLiveEvent<String>()
    val userNameError = SingleLiveEvent<Unit>()
    val passwordError = SingleLiveEvent<Unit>()
    val verificationToken = SingleLiveEvent<Unit>()
    val showFingerPrintOption = SingleLiveEvent<Boolean>()
    val showFingerPrintDialog = SingleLiveEvent<Unit>()
    val resetPasswordSuccess = SingleLiveEvent<Unit>()
    val loginSuccess = SingleLiveEvent<Unit>()
    val cancelLogin = SingleLiveEvent<Unit>()
    val showChangeUser = SingleLiveEvent<Unit>()

    /**
     * Held so that onPause and onDestroy can cancel the running fingerprint request; it is reset
     * to null after cancelling.
     */
    private var cancellationSignal: CancellationSignal? = null

    /**
     * Throws rather than returning null, so reading it before the repository has a study
     * configuration fails the caller.
     */
    val studyConfiguration: StudyConfiguration
        get() = studyRepository.studyConfiguration ?: throw IllegalStateException("studyConfiguration cannot be null.")

    /**
     * A participant still logged in (the API client holds a current user) whose session the
     * server still accepts goes straight to the main screen.
     */
    fun onCreate() {
        // The email field is only prefilled when an email is stored.
        preferences.email?.let { populateEmail.value = it }
        // A fault is ignored and leaves the user on the login screen; postValue is used because
        // the callback may arrive off the main thread.
        if (userRepository.isUserLoggedIn()) userRepository.axon.checkSessionIsValid(object : SuccessOrFaultCallback {
            override fun onSuccess() = launchMain.postValue(Unit)
            override fun onFault(fault: Fault) {}
        })
    }

    /**
     * Offers the fingerprint switch where a sensor is set up, and asks for the fingerprint when a
     * password was stored for it.
     */
    fun onResume() {
        // Checked on every resume, so the switch follows a sensor being set up or removed while
        // the app is paused.
        val sensorAvailable = CryptUtils.isFingerprintSensorAvailable(context)
        showFingerPrintOption.value = sensorAvailable
        val storedPassword = preferences.userPassword
        // Without a stored password, a recognized finger would have nothing to decrypt, so no
        // request is started.
        if (sensorAvailable && preferences.isUsingFingerprint && !storedPassword.isNullOrEmpty()) {
            showFingerPrintDialog.value = Unit
            // A new signal each time, since a cancelled CancellationSignal stays cancelled.
            cancellationSignal = CancellationSignal()
            // The null CryptoObject means the finger only unlocks the flow and CryptUtils decrypts
            // the password separately; the null handler delivers callbacks on the main thread, so
            // they can set values directly.
            context.getSystemService(FingerprintManager::class.java).authenticate(null, cancellationSignal, 0,
                object : FingerprintManager.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                        decryptedPassword.value = CryptUtils.decryptString(storedPassword)
                    }

                    // Called for a finger that was read but not recognized; the request stays
                    // active, so the user can try again.
                    override fun onAuthenticationFailed() {
                        authenticationFailed.value = localized(R.string.login_fingerprint_failed_text)
                    }
                }, null)
        }
    }

    fun onPause() = cancelFingerPrintHelper()

    fun onDestroy() = cancelFingerPrintHelper()

    /**
     * Repeat calls do nothing, since the field is null after the first.
     */
    fun cancelFingerPrintHelper() {
        cancellationSignal?.cancel()
        cancellationSignal = null
    }

    fun login(email: String, password: String, token: String) {
        // Checks run in order, so an empty email reports only userNameError even when the password
        // is empty too.
        when {
            email.isEmpty() -> userNameError.value = Unit
            password.isEmpty() -> passwordError.value = Unit
            else -> {
                progressText.value = localized(R.string.login_progress_text)
                // An empty token is passed as null; only a token typed in after the
                // kUnverifiedLocation prompt reaches the repository as text.
                userRepository.login(email, password, token.ifEmpty { null }).observeOnce { response ->
                    val account = response.account
                    if (account != null) {
                        loginSuccess.value = Unit
                        fetchStudy()
                    } else {
                        // Relies on the repository setting a fault whenever account is null;
                        // otherwise the !! throws a NullPointerException.
                        onLoginFault(response.fault!!)
                    }
                }
            }
        }
    }

    private fun onLoginFault(loginFault: Fault) {
        // A login from a new location has to be confirmed with the token sent by email.
        if (loginFault.code == "kUnverifiedLocation") verificationToken.value = Unit
        // In both cases the fault is shown localized to the preferred locale.
        fault.value = localizationHelper.localizeFault(loginFault, preferences.preferredLocale)
    }

    /**
     * Also run again on retry from the server-error screen, so it resets the progress text each
     * time.
     */
    private fun fetchStudy() {
        progressText.value = localized(R.string.initial_config_state_study_download)
        studyRepository.fetchStudy().observeOnce { response ->
            val downloaded = response.study
            if (downloaded != null) study.value = downloaded else studyDownloadFault.value = Unit
        }
    }

    /**
     * Same empty-email check as login, but no progress text is shown while the request runs.
     */
    fun forgotPassword(email: String) {
        if (email.isEmpty()) {
            userNameError.value = Unit
            return
        }
        userRepository.forgotPassword(email).observeOnce { response ->
            val resetFault = response.fault
            // Unlike a login fault, this fault is passed on without localization.
            if (resetFault == null) resetPasswordSuccess.value = Unit else fault.value = resetFault
        }
    }

    fun saveEncryptedPassword(password: String, isFingerprintSwitchChecked: Boolean) =
        userRepository.saveEncryptedPassword(password, isFingerprintSwitchChecked)

    /**
     * The change-user option is only offered once someone has logged in on this device.
     */
    fun logoClicked() {
        if (userRepository.hasBeenLoggedIn()) showChangeUser.value = Unit
    }

    fun changeUser() = userRepository.clearUserData()

    /**
     * Answer of the server-error screen shown when the study could not be downloaded: retry (1)
     * or cancel (3).
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any other request code, or a result such as RESULT_CANCELED, is ignored and leaves the
        // screen as it is.
        if (requestCode != AppConstants.REQUEST_ERROR || resultCode != Activity.RESULT_OK) return
        // Missing data or a missing extra defaults to cancel; for example, null data gives
        // when(null), which takes the else branch and sets cancelLogin.
        when (data?.getIntExtra("extra_error_key", AppConstants.EXTRA_ERROR_CANCEL_ACTION)) {
            AppConstants.EXTRA_ERROR_RETRY_ACTION -> fetchStudy()
            else -> cancelLogin.value = Unit
        }
    }

    /**
     * Strings are looked up in the preferred locale from preferences rather than the device
     * locale.
     */
    private fun localized(resId: Int) = getLocalizedString(context, preferences.preferredLocale, resId)
}
