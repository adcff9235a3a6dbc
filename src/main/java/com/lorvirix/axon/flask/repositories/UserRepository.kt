package com.lorvirix.axon.flask.repositories

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonPrefs
import com.lorvirix.axon.MDAxon
import com.lorvirix.axon.MDAxonInternal
import com.lorvirix.axon.callbacks.ObjectOrFaultCallback
import com.lorvirix.axon.callbacks.SuccessOrFaultCallback
import com.lorvirix.axon.flask.environmentpicker.base.SingleMediatorEvent
import com.lorvirix.axon.flask.exceptions.FileStorageException
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.CryptUtils
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.PublicUser
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.localnotifications.NotificationCenter
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.Account
import java.io.File
import java.util.TimeZone

/**
 * Repository which handles all actions related to user data such as the authenticated user account data,
 * the user's preferences or contact information.
 */
class UserRepository(
    val context: Application,
    val axon: MDAxon,
    val studyRepository: StudyRepository,
    val preferences: PatientAppPreferences,
    private val axonPrefs: AxonPrefs
) {

    /**
     * Wrapper data class which adds more detail to the plain account status value.  It contains the
     * old and new values of the account status.
     *
     * @param newValue the new account status value
     * @param oldValue the old account status value
     */
    data class UserAccountStatusEvent(
        val newValue: UserAccountStatus,
        val oldValue: UserAccountStatus
    )

    /**
     * Credential status for the user using this app.
     *
     * LOGGED_IN - The user is fully authenticated with an active session.
     *
     * PUBLIC_USER - The user is not authenticated with an active session but has a public user
     * entity which can be used to authorize limited calls.
     *
     * UNAUTHENTICATED - The user does not have an active login session and is not using a public
     * user entity.
     */
    enum class UserAccountStatus {

        LOGGED_IN,
        PUBLIC_USER,
        UNAUTHENTICATED;

        companion object {

            /**
             * Constructs an account status value from a string.
             *
             * @return an [UserAccountStatus] value based on the passed string.
             */
            fun from(status: String): UserAccountStatus {
                // Matching is exact and case-sensitive. Any other string, including an empty one,
                // is logged and treated as UNAUTHENTICATED instead of failing.
                return when (status) {
                    "noAuthEntity" -> UNAUTHENTICATED
                    "publicUser" -> PUBLIC_USER
                    "account" -> LOGGED_IN
                    else -> {
                        Log.w(TAG, "Invalid status: $status defaulting to UNAUTHENTICATED")
                        UNAUTHENTICATED
                    }
                }
            }
        }
    }

    /**
     * Events posted whenever the authenticated entity changes.
     */
    private val accountAuthStatusEvents: LiveData<UserAccountStatusEvent> by lazy {
        // The lazy block runs on the first read of accountAuthStatus or getAccountLogoutEvents, so
        // the notification observer is registered at most once per repository. Auth changes posted
        // before that first read are not captured.
        val mutableData = MutableLiveData<UserAccountStatusEvent>()
        val observer = AuthEntityObserver(mutableData)
        // The observer is registered under this repository as its owner and the
        // "kAuthEntityChangedNotification" name, so both must match whatever posts or unregisters
        // it.
        NotificationCenter.defaultCenter().registerObserver(this, "kAuthEntityChangedNotification", observer)

        mutableData
    }

    /**
     * The current authenticated status of this user.
     */
    val accountAuthStatus: LiveData<UserAccountStatus?> by lazy {
        Transformations.map(accountAuthStatusEvents) {
            // A null event maps to a null status.
            it?.newValue
        }
    }

    /**
     * Fetch user thumbnail & save it to device data folder.
     */
    private fun fetchUserThumbnail() {
        // A missing current user surfaces as a NullPointerException, which is logged and
        // swallowed.
        try {
            axon.cortex.currentUser.thumbnailWithCallback { bitmap, _, _ ->
                if (bitmap != null) {
                    try {
                        AppUtils.saveThumbnailToDevice(context, bitmap)
                    } catch (ex: FileStorageException) {
                        MDLog.e(TAG, "Unexpected exception while saving user thumbnail", ex)
                    }
                } else {
                    //No profile image was returned, delete it from the device data folder.
                    try {
                        AppUtils.deleteThumbnailFromDevice(context)
                    } catch (ex: FileStorageException) {
                        MDLog.e(TAG, "Unexpected exception while deleting user thumbnail", ex)
                    }
                }
            }
        } catch (ex: NullPointerException) {
            //No current user available
            MDLog.e(TAG, "Unexpected exception while fetching user thumbnail: ${ex.message}")
        }
    }

    /**
     * Function used to clear the default MDAxon & shared preferences user data.
     */
    fun clearUserData() {
        // Each file deletion has its own try, so one failure does not skip the remaining steps.
        // reset() runs last and clears preferences a second time, along with the study data.
        axon.invitationToken = null

        preferences.clearAll()

        try {
            AppUtils.deleteConsentPDF(context)
        } catch (ex: FileStorageException) {
            ex.printStackTrace()
        }

        try {
            AppUtils.deleteConfigurationFile(context, "studyLogo.png")
        } catch (ex: FileStorageException) {
            ex.printStackTrace()
        }

        try {
            AppUtils.deleteConfigurationFile(context, "orgLogo.png")
        } catch (ex: FileStorageException) {
            ex.printStackTrace()
        }

        try {
            AppUtils.deleteThumbnailFromDevice(context)
        } catch (ex: FileStorageException) {
            ex.printStackTrace()
        }

        reset()
    }

    /**
     * Call the forgot password endpoint on AXON.
     *
     * @param email - email of the user to reset password.
     * @return Live data containing a forgot password response object.
     */
    fun forgotPassword(email: String): LiveData<ForgotPasswordResponse> {
        val mutableData = MutableLiveData<ForgotPasswordResponse>()

        // The check throws synchronously before any request is made. Only an empty string is
        // rejected; whitespace passes.
        if (email.isEmpty()) throw IllegalArgumentException("Email cannot be empty")

        axon.cortex.requestPasswordReset(email) {
            // A null fault means the reset request succeeded.
            if (it == null) {
                mutableData.postValue(ForgotPasswordResponse(true))
            } else {
                mutableData.postValue(ForgotPasswordResponse(it))
            }
        }
        return mutableData
    }

    /**
     * Convenience method to query events related to account logout actions.
     *
     * @return [LiveData] instance of [SingleMediatorEvent]
     */
    fun getAccountLogoutEvents(): LiveData<Unit> {
        val audioPlayTrigger = SingleMediatorEvent<Unit>()
        // Each call builds its own mediator with its own source, so every caller gets an
        // independent stream of logout events.
        audioPlayTrigger.addSource(accountAuthStatusEvents, LogoutEventObserver(audioPlayTrigger))

        return audioPlayTrigger
    }

    /**
     * @return [Account] current authenticated account entity
     */
    fun getCurrentUser(): Account? {
        return axon.cortex.currentUser
    }

    /**
     * Returns the axon's public user if it is available.
     *
     * @return [PublicUser] instance or null.
     */
    fun getPublicUser(): PublicUser? {
        // The cast throws ClassCastException if axon is not an MDAxonInternal.
        return (axon as MDAxonInternal).publicUser
    }

    /**
     * Returns the saved axon public user id.
     *
     * @return String or null if the ID has not been saved.
     */
    fun getPublicUserId(): String? {
        return axonPrefs.getPublicUserId()
    }

    /**
     * Returns the axon's public user token if it is available.
     *
     * @return String or null if not available
     */
    fun getPublicUserToken(): String? {
        return axon.getPublicUserToken()
    }

    /**
     * Records whether the user has been introduced to the app or not.
     * @param hasBeenIntroduced - Boolean holding if the user has been introduced.
     */
    fun hasBeenIntroduced(hasBeenIntroduced: Boolean) {
        preferences.hasBeenIntroduced = hasBeenIntroduced
    }

    /**
     * Returns a boolean determining if the user has ever logged in to the app.
     *
     * @return Boolean
     */
    fun hasBeenLoggedIn(): Boolean {
        return preferences.hasBeenLoggedIn
    }

    /**
     * Checks if the user has joined any studies.
     *
     * @return [Boolean] instance.
     */
    fun hasJoinedStudy(): Boolean {
        return preferences.hasJoinedStudy
    }

    /**
     * Returns whether an authenticated user is active or not.
     *
     * @return [Boolean] which is true if a user is logged in and false otherwise.
     */
    fun isUserLoggedIn(): Boolean {
        return getCurrentUser() != null
    }

    /**
     * Login into the application with the credentials provided. Returns a live data object
     * that will hold the response status.
     *
     * @param email email address of the account owner
     * @param password password for the account
     * @param verificationToken optional verification token for the login
     * @return [LiveData] holding the [LoginResponse].
     */
    fun login(
        email: String,
        password: String,
        verificationToken: String?
    ): LiveData<LoginResponse> {
        val response = MutableLiveData<LoginResponse>()

        axon.logIn(
            email,
            password,
            verificationToken,
            object : ObjectOrFaultCallback<Account?> {
                override fun onFault(fault: Fault) {
                    response.postValue(LoginResponse(fault))
                }

                override fun onObject(account: Account?) {
                    try {
                        preferences.imagePath = context.filesDir.path + "//lorvirix/profile/"
                    } catch (e: NullPointerException) {
                        MDLog.e(TAG, e.message)
                    }

                    // A null account on success leaves the response without a value, although
                    // imagePath has already been set.
                    account?.let {
                        // Account data is written to preferences before the response is posted, so
                        // observers of the login result read the new user values.
                        saveAccountData(it)
                        response.postValue(LoginResponse(it))
                        fetchUserThumbnail()
                    }
                }
            }
        )

        return response
    }

    /**
     * Method used to log the user out of the app.
     *
     * @return [LiveData<SuccessFaultResponse>] object which has the callback action.
     */
    fun logout(): LiveData<SuccessFaultResponse> {
        val mutableLiveData = MutableLiveData<SuccessFaultResponse>()

        // Success is defined as a null fault, and the fault is passed along unchanged.
        axon.cortex.logout { fault ->
            mutableLiveData.postValue(SuccessFaultResponse(fault == null, fault))
        }

        return mutableLiveData
    }

    /**
     * Method used to call [MDAxon.resendVerificationPin].
     *
     * Requests a new verification PIN if one was lost or invalidated from multiple failed
     * attempts.
     */
    fun resendVerificationPin(email: String, callback: SuccessOrFaultCallback) {
        axon.resendVerificationPin(email, callback)
    }

    /**
     * Reset the user data used in this app.
     */
    fun reset() {
        // Only preferences and study state are cleared here. Files on disk and the invitation
        // token are left in place.
        preferences.clearAll()
        studyRepository.reset()
    }

    /**
     * Save the users account data which is fetched with the login call.
     * @param account - The [Account] from the logged in user.
     */
    fun saveAccountData(account: Account) {
        preferences.apply {
            isAuthorized = true
            wasLoggedIn = true
            hasBeenLoggedIn = true
            userId = account.id.stringRepresentation()
            email = account.email
            dob = AppUtils.reformatDateForClient(context, account.dob)

            // Gender and mobile are only overwritten when present, so a null value keeps the
            // previously stored one.
            account.gender?.let {
                gender = it.toString()
            }

            account.mobile?.let {
                phoneNumber = it
            }
        }
    }

    /**
     * Save the encrypted user password & fingerprint boolean if used. This is used for when the user
     * logs in using fingerprint in the app when screen is locked with lock time expires.
     *
     * @param password - Decrypted user password
     * @param isFingerprintSwitchChecked - Boolean used to determine if fingerprint is on for app.
     */
    fun saveEncryptedPassword(
        password: String,
        isFingerprintSwitchChecked: Boolean
    ) {
        // Without a fingerprint sensor nothing is stored, so neither the password nor the
        // fingerprint flag is written.
        if (CryptUtils.isFingerprintSensorAvailable(context)) {
            val SavedPassword = preferences.userPassword
            // usingFingerprint is only switched on the first time a password is stored with the
            // switch checked. It is never switched off here, and later saves only replace the
            // stored password.
            if (SavedPassword.isNullOrEmpty() && isFingerprintSwitchChecked) preferences.isUsingFingerprint =
                true

            //Fingerprint sensor is available, so store the password encrypted
            preferences.userPassword = CryptUtils.encryptString(password)
        }
    }

    /**
     * Set the invitation token from a deep link.
     *
     * @param token the invitation token value
     */
    fun setInvitationToken(token: String?) {
        axon.invitationToken = token
    }

    /**
     * Set the public user entity returned to allow for calls with limited security.
     *
     * @param value [PublicUser]
     */
    fun setPublicUser(value: PublicUser?) {
        axon.setPublicUser(value)
    }

    /**
     * Update the current user's locale on AXON.
     *
     * @param locale the locale value to set
     * @return [LiveData] holding true if the update succeeded, false otherwise.
     */
    fun setUserLocaleOnAxon(locale: String): LiveData<Boolean> {
        val mutableData = MutableLiveData<Boolean>()

        val currentUser = getCurrentUser()
        // Without a current user, false is posted at once and no request is sent.
        if (currentUser != null) {

            // Only the locale field is sent in the PUT to this account path.
            axon.cortex.put(
                "account/${currentUser.id.stringRepresentation()}",
                null,
                APIParameterFactory.parametersWithCustomParameters("locale", locale).getParametersAsJson()
            ) { _, exception ->
                mutableData.postValue(exception == null)
            }
        } else {
            mutableData.postValue(false)
        }

        return mutableData
    }

    /**
     * Update the c user utc offset on AXON. This will be used for the
     * time based aggregators on AXON.
     */
    fun setUserTimezoneOnAxon() {
        val params = JsonObject()
        // getOffset returns milliseconds east of UTC, including any daylight saving in effect now,
        // so this sends whole seconds as a string. For example, UTC+5:30 gives 19800000 / 1000 =
        // "19800", and UTC-5 gives "-18000". The value is only correct at the moment of the call.
        params.addProperty("c_utc_offset", (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toString())

        // Without a current user nothing is sent, and the caller gets no result either way.
        getCurrentUser()?.let { currentUser ->

            axon.cortex.put(
                "account/${currentUser.id.stringRepresentation()}",
                null,
                APIParameterFactory.parametersWithCustomParameters(params).getParametersAsJson()
            ) { _, exception ->
                if (exception != null) {
                    MDLog.e(TAG, exception.message)
                }
            }
        }
    }

    /**
     * Resize the image, save it to the users data folder as the thumbnail and upload it to the server.
     *
     * @param image - New image file that is going to be upload to server.
     */
    fun uploadNewThumbnail(image: File): LiveData<SuccessFaultResponse> {
        val success = MutableLiveData<SuccessFaultResponse>()
        // The image is scaled to fit within THUMBNAIL_MAX on both sides before it is saved and
        // uploaded.
        val resizedThumbnail = AppUtils.resizeBitmap(image, THUMBNAIL_MAX, THUMBNAIL_MAX)
        if (resizedThumbnail == null) {
            success.postValue(SuccessFaultResponse(false, LocalFault.invalidParameter("image")))
            return success
        }
        // A failure to save locally is only printed, and the upload still proceeds.
        try {
            AppUtils.saveThumbnailToDevice(context, resizedThumbnail)
        } catch (ex: FileStorageException) {
            ex.printStackTrace()
        }

        // If there is no current user or id, nothing is posted to the returned LiveData.
        getCurrentUser()?.let { account ->
            account.id?.let {
                axon.cortex.updateAccount(it, null, null, null, resizedThumbnail, null) { _, fault ->
                    success.postValue(SuccessFaultResponse(fault == null, fault))
                }
            }
        }

        return success
    }

    /**
     * Method to check if the invitation token passed in the deep link is valid.
     *
     * @param token [String] The invitation token.
     * @return [LiveData<StudyResponse<Boolean>>] which has the token response.
     */
    fun verifyToken(token: String?): LiveData<StudyResponse<Boolean>> {
        val mutableLiveData = MutableLiveData<StudyResponse<Boolean>>()
        if (token != null) {
            //Check if the token is valid through AXON.
            axon.verifyToken(token, object : SuccessOrFaultCallback {
                override fun onFault(fault: Fault) {
                    mutableLiveData.postValue(StudyResponse(fault))
                }

                override fun onSuccess() {
                    // A valid invitation token also marks the user's email as verified.
                    wasUserEmailVerified(true)
                    mutableLiveData.postValue(StudyResponse(true))
                }
            })
        } else {
            // A null token is only logged, so the returned LiveData never receives a value.
            MDLog.e(TAG, "Invitation token cannot be null")
        }

        return mutableLiveData
    }

    /**
     * Method that records whether the user's email was verified or not.
     *
     * @param wasVerified - True if the email was verified.
     */
    fun wasUserEmailVerified(wasVerified: Boolean) {
        preferences.emailVerified = wasVerified
    }

    /**
     * Method that records if the user has logged in the app or not.
     * @param hasBeenLoggedIn - Boolean holding if the user has logged in before.
     */
    fun hasBeenLoggedIn(hasBeenLoggedIn: Boolean) {
        preferences.hasBeenLoggedIn = hasBeenLoggedIn
    }

    /**
     * Method that records if the user ever joined a study or not.
     *
     * @param hasJoinedStudy - True if the user is a part of a study.
     */
    fun hasJoinedStudy(hasJoinedStudy: Boolean) {
        preferences.hasJoinedStudy = hasJoinedStudy
    }

    /**
     * Determine whether the user's email was verified.
     *
     * @return Boolean
     */
    fun wasUserEmailVerified(): Boolean {
        return (preferences.emailVerified)
    }

    companion object {

        const val TAG = "LoginViewModel"

        /**
         * Used as both the width and height limit for the thumbnail resize.
         */
        const val THUMBNAIL_MAX = 400
    }
}
