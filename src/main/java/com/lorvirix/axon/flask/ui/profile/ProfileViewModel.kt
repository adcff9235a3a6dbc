/*
 * Drives the profile screen: it exposes the current account, formats phone numbers, reports the
 * app version, and runs leave-study, logout and thumbnail-upload requests. Each request result
 * becomes a one-shot success or failure event. Every request's LiveData is attached as a source of
 * one shared MediatorLiveData, which is exposed as profile, and the source detaches itself after
 * its first response. Because a MediatorLiveData observes its sources only while it has an active
 * observer, results arrive only while something observes profile. Failures are localized with the
 * preferred locale before they are posted.
 */
package com.lorvirix.axon.flask.ui.profile

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.LeaveStudyResponse
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.SuccessFaultResponse
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account

import java.io.File
import java.util.Locale

class ProfileViewModel constructor(
        val context: Application,
        private val studyRepository: StudyRepository,
        private val userRepository: UserRepository,
        private val phoneNumberUtil: PhoneNumberUtil,
        private val preferences: PatientAppPreferences,
        private val localizationHelper: LocalizationHelper,
        private val axon: MDAxon
) : AndroidViewModel(context) {

    companion object {
        private const val TAG = "ProfileViewModel"
    }

    val leaveStudySuccess: SingleLiveEvent<Unit> = SingleLiveEvent()
    val leaveStudyFailure: SingleLiveEvent<Fault> = SingleLiveEvent()
    val logoutSuccess = SingleLiveEvent<Unit>()
    val logoutFailure = SingleLiveEvent<Fault>()
    val thumbnailUploadSuccess = SingleLiveEvent<Unit>()
    val thumbnailUploadFailure = SingleLiveEvent<Fault>()
    val onLocaleChanged = SingleLiveEvent<Boolean>()

    /**
     * Lazy, so the repository's logout event stream is fetched only on first access.
     */
    val userLoggedOut by lazy {
        userRepository.getAccountLogoutEvents()
    }

    /**
     * Holds the current account and also relays request results. profile hands it out typed as
     * MutableLiveData.
     */
    private val mediator: MediatorLiveData<Account> = MediatorLiveData()
    val profile: MutableLiveData<Account>
        get() = mediator

    fun formatPhoneNumber(phoneNumber: String) = try {
        // The default locale's country is the region used to read numbers written without an
        // international prefix. Text that cannot be parsed is returned unchanged.
        val numberProto = phoneNumberUtil.parse(phoneNumber, Locale.getDefault().country)
        phoneNumberUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
    } catch (e: NumberParseException) {
        phoneNumber
    }

    fun getAppVersion() = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        // A missing package gives an empty version string.
        MDLog.e(TAG, "NNF: $e")
        ""
    }

    init {
        // Runs after mediator is initialized, because property initializers and init blocks
        // execute in declaration order.
        profile.postValue(userRepository.getCurrentUser())
    }

    fun getStudyConfiguration() = studyRepository.studyConfiguration
            ?: throw IllegalStateException("studyConfiguration cannot be null.")

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            AppConstants.REQUEST_LANGUAGE_SELECTOR -> {
                // A cancelled or failed selector result changes nothing. On success, listeners are
                // told first and then the stored locale is applied.
                if (Activity.RESULT_OK == resultCode) {
                    onLocaleChanged.postValue(true)
                    processPreferredLanguage()
                }
            }
        }
    }

    fun leaveStudy() {
        val operation = studyRepository.leaveStudy()
        mediator.addSource(operation) { response: LeaveStudyResponse? ->
            when {
                null == response -> {
                    // TODO: handle error that shouldn't take place.
                }
                response.success -> {
                    leaveStudySuccess.postValue(Unit)
                }
                else -> {
                    postFaultTo(leaveStudyFailure, response.fault)
                }
            }
            // Removing the source after its first emission makes each call a single request and
            // response. A later leaveStudy call adds a fresh source.
            mediator.removeSource(operation)
        }
    }

    fun logout() {
        val operation = userRepository.logout()
        mediator.addSource(operation) { response: SuccessFaultResponse? ->
            when {
                null == response -> {
                    // TODO: handle error that shouldn't take place.
                }
                response.success -> {
                    logoutSuccess.postValue(Unit)
                }
                else -> {
                    postFaultTo(logoutFailure, response.fault)
                }
            }
            mediator.removeSource(operation)
        }
    }

    fun processPreferredLanguage() {
        // Without a stored preferred locale nothing happens. Otherwise the locale is passed to
        // axon and then to userRepository.setUserLocaleOnAxon.
        preferences.preferredLocale?.let {
            axon.setPreferredLocale(context, it)
            userRepository.setUserLocaleOnAxon(it)
        }
    }

    fun uploadNewThumbnail(image: File) {
        val operation = userRepository.uploadNewThumbnail(image)
        mediator.addSource(operation) { response: SuccessFaultResponse? ->
            when {
                null == response -> {
                    // TODO: handle error that shouldn't take place.
                }
                response.success -> {
                    thumbnailUploadSuccess.postValue(Unit)
                }
                else -> {
                    postFaultTo(thumbnailUploadFailure, response.fault)
                }
            }
            mediator.removeSource(operation)
        }
    }


    // region: private
    private fun postFaultTo(liveEvent: SingleLiveEvent<Fault>, fault: Fault?) {
        // The fault may be null, and whatever localizeFault returns for it is posted unchanged.
        liveEvent.postValue(localizationHelper.localizeFault(fault, preferences.preferredLocale))
    }
    // endregion
}
