/*
 * Declares the settings contract: typed properties for user, study, profile and theme values,
 * keyed get/set/delete operators, and a companion holding the names under which values are stored.
 * An implementation is expected to back each typed property with the keyed operators and a
 * companion key, as AppStoredPreferences does, so both routes reach the same entries.
 */
package com.lorvirix.axon.flask.utils.appprefs

interface PatientAppPreferences {

    var publicUserId: String?

    var userId: String?

    var userPassword: String?

    var themeColorPrimary: Int

    var themeColorSecondary: Int

    var themeColorGradientPrimary: Int

    var themeColorGradientSecondary: Int

    var themeColorTextPrincipal: Int

    var themeColorTextSecondary: Int

    var themeColorActionFailed: Int

    fun clearAll()

    fun clearPublicUserId()

    var studyId: String

    var hasJoinedStudy: Boolean

    var studyRequiresInvite: Boolean

    var isOnboardingDone: Boolean

    var isUsingFingerprint: Boolean

    var wasLoggedIn: Boolean

    var isAuthorized: Boolean

    var emailVerified: Boolean

    var imagePath: String?

    var isBackgroundFaderAnimationEnabled: Boolean

    var preferredLocale: String?

    var displayLanguageSelector: Boolean

    var hasBeenLoggedIn: Boolean

    var currentMainTabId: Int

    var hasFailedResponses: Boolean

    var hasBeenIntroduced: Boolean

    var currentStudyName: String?

    var gender: String?

    var email: String?

    var phoneNumber: String?

    var dob: String?

    operator fun set(key: String, value: String?)

    operator fun set(key: String, value: Boolean)

    operator fun set(key: String, value: Int)

    /**
     * The default is returned for a missing key; in AppStoredPreferences a null default also turns
     * a stored empty string into null.
     */
    operator fun get(key: String, defaultVal: String?): String?

    operator fun get(key: String, defaultVal: Boolean): Boolean

    operator fun get(key: String, defaultVal: Int): Int

    fun delete(key: String)

    /**
     * The string values are the names written to storage: changing a value leaves data saved under
     * the old name unread, while renaming only the constant changes nothing stored. Several values
     * differ in style from their constant names, e.g. THEME_COLOR_TEXT_PRINCIPAL is stored as
     * "theme_color_principal".
     */
    companion object {
        const val MAIN_CURRENT_TAB = "main_current_tab"
        const val PUBLIC_USER_ID = "public_user_id"
        const val USER_ID = "user_id"
        const val USER_PASSWORD = "user_password"
        const val THEME_COLOR_PRIMARY = "theme_color_primary"
        const val THEME_COLOR_SECONDARY = "theme_color_secondary"
        const val THEME_COLOR_GRADIENT_PRIMARY = "theme_color_gradient_primary"
        const val THEME_COLOR_GRADIENT_SECONDARY = "theme_color_gradient_secondary"
        const val THEME_COLOR_TEXT_PRINCIPAL = "theme_color_principal"
        const val THEME_COLOR_TEXT_SECONDARY = "theme_color_text_secondary"
        const val THEME_COLOR_ACTION_FAILED = "theme_color_action_failed"
        // BASE_URL, CLIENT_ORG and CLIENT_KEY have no typed property here, so they are reached
        // through the keyed get, set and delete operators.
        const val BASE_URL = "base_url"
        const val CLIENT_ORG = "client_org"
        const val CLIENT_KEY = "client_key"
        const val STUDY_ID = "study_id"
        // Read by no typed property; AppStoredPreferences.clearStudyDetails removes it together
        // with the study id and name.
        const val STUDY_IS_PUBLIC = "public"
        const val HAS_JOINED_STUDY = "hasJoinedStudy"
        const val STUDY_REQUIRES_INVITE = "studyRequiresInvite"
        const val IS_ONBOARDING_DONE = "is_onboard_done"
        const val IS_USING_FINGERPRINT = "is_using_fingerprint"
        const val WAS_LOGGED_IN = "was_logged_in"
        const val IS_AUTHORIZED = "isAuthorized"
        // Not a key: it is the value stored in place of a null string and the default of several
        // string reads.
        const val EMPTY_STRING = ""
        const val EMAIL_VERIFIED = "email_verified"
        const val IMAGE_PATH = "image_path"
        // Backs isBackgroundFaderAnimationEnabled, which reads true while this key is unset.
        const val DISABLE_BACKGROUND_FADER_ANIMATION =
            "disable_background_fader_animation"
        const val PREFERRED_LOCALE = "preferred_locale"
        const val DISPLAY_LANGUAGE_SELECTOR = "display_language_selector"
        const val PROFILE_CURRENT_STUDY_NAME = "profileCurrentStudy"
        const val HAS_BEEN_LOGGED_IN = "hasBeenLoggedIn"
        const val HAS_FAILED_RESPONSES = "hasFailedResponses"
        const val HAS_BEEN_INTRODUCED = "hasBeenIntroduced"
        const val PROFILE_GENDER = "profileGender"
        const val PROFILE_EMAIL = "profileEmail"
        const val PROFILE_PHONE_NUMBER = "profilePhoneNumber"
        const val PROFILE_DOB = "profileDOB"
    }
}
