/*
 * Non-cancelable dialog showing an uploading message in the preferred locale, which it reads from
 * PatientAppPreferences injected by Koin; instances come only from the companion's dialog factory.
 */
package com.lorvirix.axon.flask.dialogs

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Shown, and not cancelable, while a survey response uploads.
 */
class FlaskUploadProgressDialog private constructor(activity: Activity) : Dialog(activity), KoinComponent {

    /**
     * inject is lazy, and it is first read in init through onLocaleChanged, so Koin must be
     * started before a dialog is built.
     */
    private val preferences: PatientAppPreferences by inject()

    init {
        setContentView(R.layout.dialog_upload_progress)
        setCancelable(false)
        // The text is only set here and in onLocaleChanged, so it stays in the old locale until
        // that is called again.
        onLocaleChanged()
    }

    fun onLocaleChanged() {
        findViewById<TextView>(R.id.uploadProgressText).text =
            context.getLocalizedString(preferences.preferredLocale, R.string.main_uploading_response)
    }

    companion object {
        fun dialog(activity: Activity) = FlaskUploadProgressDialog(activity)
    }
}
