/*
 * Persists the app's user, study, profile and theme settings in one private SharedPreferences
 * file, implementing PatientAppPreferences. Each typed property is a thin wrapper that calls one
 * of the keyed get/set operator overloads with a key from the interface's companion, so typed
 * properties and raw keyed calls read and write the same entries. Each write opens its own editor
 * and ends with apply(), so the in-memory value changes at once and the disk write happens later.
 */
package com.lorvirix.axon.flask.utils.appprefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences.Companion.EMPTY_STRING
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences.Companion.STUDY_ID

/**
 * The context is kept so default colors and the default study id are resolved from resources on
 * each read, not once at construction.
 */
class AppStoredPreferences(
    private val context: Context,
    sharedPreferencesName: String,
) : PatientAppPreferences {

    /**
     * Opened once per instance; within one process, instances built with the same name see the
     * same stored entries.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)


    /**
     * Nullable string setters store null as the empty string; this getter defaults to the empty
     * string, so an unset or cleared value reads back as "" rather than null.
     */
    override var publicUserId: String?
        get() = get(PatientAppPreferences.PUBLIC_USER_ID, EMPTY_STRING)
        set(value) = set(PatientAppPreferences.PUBLIC_USER_ID, value ?: EMPTY_STRING)

    /**
     * Reads with a null default, so get maps an absent key or a stored "" to null; setting null
     * writes "", which therefore reads back as null.
     */
    override var userId: String?
        get() = get(PatientAppPreferences.USER_ID, null)
        set(value) = set(PatientAppPreferences.USER_ID, value ?: EMPTY_STRING)

    override var userPassword: String?
        get() = get(PatientAppPreferences.USER_PASSWORD, null)
        set(value) = set(PatientAppPreferences.USER_PASSWORD, value ?: EMPTY_STRING)

    /**
     * While the key is unset, the default is looked up from the color resource on every read; once
     * set, the stored int is returned even if the resource changes.
     */
    override var themeColorPrimary: Int
        get() = get(
            PatientAppPreferences.THEME_COLOR_PRIMARY,
            ContextCompat.getColor(context, R.color.colorPrimary)
        )
        set(value) = set(PatientAppPreferences.THEME_COLOR_PRIMARY, value)

    override var themeColorSecondary: Int
        get() = get(
            PatientAppPreferences.THEME_COLOR_SECONDARY,
            ContextCompat.getColor(context, R.color.colorPrimaryDark)
        )
        set(value) = set(PatientAppPreferences.THEME_COLOR_SECONDARY, value)

    override var themeColorGradientPrimary: Int
        get() = get(
            PatientAppPreferences.THEME_COLOR_GRADIENT_PRIMARY,
            ContextCompat.getColor(context, R.color.gradient_principal_color)
        )
        set(value) = set(PatientAppPreferences.THEME_COLOR_GRADIENT_PRIMARY, value)


    override var themeColorGradientSecondary: Int
        get() = get(
            PatientAppPreferences.THEME_COLOR_GRADIENT_SECONDARY,
            ContextCompat.getColor(context, R.color.gradient_secondary_color)
        )
        set(value) = set(PatientAppPreferences.THEME_COLOR_GRADIENT_SECONDARY, value)

    override var themeColorTextPrincipal: Int
        get() = get(
            PatientAppPreferences.THEME_COLOR_TEXT_PRINCIPAL,
            ContextCompat.getColor(context, R.color.item_text_grey)
        )
        set(value) = set(PatientAppPreferences.THEME_COLOR_TEXT_PRINCIPAL, value)

    override var themeColorTextSecondary: Int
        get() = get(
            PatientAppPreferences.THEME_COLOR_TEXT_SECONDARY,
            ContextCompat.getColor(context, R.color.cell_header_grey)
        )
        set(value) = set(PatientAppPreferences.THEME_COLOR_TEXT_SECONDARY, value)

    override var themeColorActionFailed: Int
        get() = get(
            PatientAppPreferences.THEME_COLOR_ACTION_FAILED,
            ContextCompat.getColor(context, R.color.emphasis_red)
        )
        set(value) = set(PatientAppPreferences.THEME_COLOR_ACTION_FAILED, value)

    /**
     * Removes every entry in this file, including keys with no typed property here, such as
     * BASE_URL or STUDY_IS_PUBLIC.
     */
    override fun clearAll() {
        prefs.edit().clear().apply()
    }

    /**
     * Afterwards publicUserId reads back as "", its default.
     */
    override fun clearPublicUserId() {
        this.delete(PatientAppPreferences.PUBLIC_USER_ID)
    }

    /**
     * A stored value is returned as is; if the key is absent, the study id string resource is
     * returned instead.
     */
    override var studyId: String
        get() = (this.get(STUDY_ID, context.getString(R.string.axon_study_id)))!!
        set(value) = set(STUDY_ID, value)

    override var hasJoinedStudy: Boolean
        get() = get(PatientAppPreferences.HAS_JOINED_STUDY, false)
        set(value) = set(PatientAppPreferences.HAS_JOINED_STUDY, value)

    override var studyRequiresInvite: Boolean
        get() = get(PatientAppPreferences.STUDY_REQUIRES_INVITE, false)
        set(value) = set(PatientAppPreferences.STUDY_REQUIRES_INVITE, value)

    override var isOnboardingDone: Boolean
        get() = get(PatientAppPreferences.IS_ONBOARDING_DONE, false)
        set(value) = set(PatientAppPreferences.IS_ONBOARDING_DONE, value)

    override var isUsingFingerprint: Boolean
        get() = get(PatientAppPreferences.IS_USING_FINGERPRINT, false)
        set(value) = set(PatientAppPreferences.IS_USING_FINGERPRINT, value)

    override var wasLoggedIn: Boolean
        get() = get(PatientAppPreferences.WAS_LOGGED_IN, false)
        set(value) = set(PatientAppPreferences.WAS_LOGGED_IN, value)

    override var isAuthorized: Boolean
        get() = get(PatientAppPreferences.IS_AUTHORIZED, false)
        set(value) = set(PatientAppPreferences.IS_AUTHORIZED, value)

    override var emailVerified: Boolean
        get() = get(PatientAppPreferences.EMAIL_VERIFIED, false)
        set(value) = set(PatientAppPreferences.EMAIL_VERIFIED, value)

    override var imagePath: String?
        get() = get(PatientAppPreferences.IMAGE_PATH, EMPTY_STRING)
        set(value) = set(PatientAppPreferences.IMAGE_PATH, value ?: EMPTY_STRING)

    /**
     * Stored under DISABLE_BACKGROUND_FADER_ANIMATION and reads as true while that key is unset.
     */
    override var isBackgroundFaderAnimationEnabled: Boolean
        get() = get(PatientAppPreferences.DISABLE_BACKGROUND_FADER_ANIMATION, true)
        set(value) = set(PatientAppPreferences.DISABLE_BACKGROUND_FADER_ANIMATION, value)

    override var preferredLocale: String?
        get() = get(PatientAppPreferences.PREFERRED_LOCALE, null)
        set(value) = set(PatientAppPreferences.PREFERRED_LOCALE, value ?: EMPTY_STRING)

    override var displayLanguageSelector: Boolean
        get() = get(PatientAppPreferences.DISPLAY_LANGUAGE_SELECTOR, true)
        set(value) = set(PatientAppPreferences.DISPLAY_LANGUAGE_SELECTOR, value)

    override var hasBeenLoggedIn: Boolean
        get() = get(PatientAppPreferences.HAS_BEEN_LOGGED_IN, false)
        set(value) = set(PatientAppPreferences.HAS_BEEN_LOGGED_IN, value)

    /**
     * Stores a view resource id; with no saved tab, the tasks tab id is returned.
     */
    override var currentMainTabId: Int
        get() = get(PatientAppPreferences.MAIN_CURRENT_TAB, R.id.tab_tasks)
        set(tabId) = set(PatientAppPreferences.MAIN_CURRENT_TAB, tabId)

    override var hasFailedResponses: Boolean
        get() = get(PatientAppPreferences.HAS_FAILED_RESPONSES, false)
        set(value) = set(PatientAppPreferences.HAS_FAILED_RESPONSES, value)

    override var hasBeenIntroduced: Boolean
        get() = get(PatientAppPreferences.HAS_BEEN_INTRODUCED, false)
        set(value) = set(PatientAppPreferences.HAS_BEEN_INTRODUCED, value)

    override var currentStudyName: String?
        get() = get(PatientAppPreferences.PROFILE_CURRENT_STUDY_NAME, EMPTY_STRING)
        set(value) = set(PatientAppPreferences.PROFILE_CURRENT_STUDY_NAME, value ?: EMPTY_STRING)

    override var gender: String?
        get() = get(PatientAppPreferences.PROFILE_GENDER, null)
        set(value) = set(PatientAppPreferences.PROFILE_GENDER, value ?: EMPTY_STRING)

    override var email: String?
        get() = get(PatientAppPreferences.PROFILE_EMAIL, null)
        set(value) = set(PatientAppPreferences.PROFILE_EMAIL, value ?: EMPTY_STRING)

    override var phoneNumber: String?
        get() = get(PatientAppPreferences.PROFILE_PHONE_NUMBER, null)
        set(value) = set(PatientAppPreferences.PROFILE_PHONE_NUMBER, value ?: EMPTY_STRING)

    override var dob: String?
        get() = get(PatientAppPreferences.PROFILE_DOB, null)
        set(value) = set(PatientAppPreferences.PROFILE_DOB, value ?: EMPTY_STRING)

    /**
     * SharedPreferences keeps each key's type, so a key written here must be read with the String
     * get, since getBoolean or getInt on it throws ClassCastException.
     */
    override operator fun set(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    override operator fun set(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    override operator fun set(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    /**
     * The default passed in decides both the fallback for a missing key and whether an empty
     * stored string is turned into null.
     */
    override operator fun get(key: String, defaultVal: String?): String? {
        // With no default, an empty stored value is reported as null
        val result = if (defaultVal == null) prefs.getString(key, EMPTY_STRING) else prefs.getString(key, defaultVal)
        // Example: key absent and defaultVal null gives getString "" and so null; stored "abc"
        // gives "abc"; with defaultVal "x", a stored "" comes back as "" because this check runs
        // only when no default was given.
        if (defaultVal == null && result == "") return null
        return result
    }

    /**
     * Throws ClassCastException if the key was stored with another type, as does the Int overload
     * below.
     */
    override operator fun get(key: String, defaultVal: Boolean): Boolean = prefs.getBoolean(key, defaultVal)

    override operator fun get(key: String, defaultVal: Int): Int = prefs.getInt(key, defaultVal)

    /**
     * After removal, the next read of the key returns whatever default the caller passes.
     */
    override fun delete(key: String) {
        prefs.edit().remove(key).apply()
    }

    /**
     * Not part of the interface, so callers need this concrete type. Afterwards studyId falls back
     * to the resource default and currentStudyName reads "", and each of the three removals is a
     * separate edit.
     */
    fun clearStudyDetails() {
        this.delete(PatientAppPreferences.STUDY_ID)
        prefs.edit().remove(PatientAppPreferences.PROFILE_CURRENT_STUDY_NAME).apply()
        prefs.edit().remove(PatientAppPreferences.STUDY_IS_PUBLIC).apply()
    }
}
