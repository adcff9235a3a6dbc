/*
 * Base activity that applies app-wide presentation to its subclasses. attachBaseContext swaps in a
 * context wrapped with the preferred locale from PatientAppPreferences. onCreate then tints the
 * status bar and action bar from the study configuration held by StudyRepository. onPause and
 * onResume toggle FLAG_SECURE. Both dependencies are lazy Koin injections, so preferences are
 * resolved on first use inside attachBaseContext, before onCreate runs.
 */
package com.lorvirix.axon.flask.ui

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.toLocale
import com.lorvirix.axon.flask.utils.wrap
import com.prolificinteractive.parallaxpager.ParallaxContextWrapper
import org.koin.android.ext.android.inject

open class StyledAppCompatActivity : AppCompatActivity() {

    private val studyRepository: StudyRepository by inject()
    private val preferences: PatientAppPreferences by inject()

    /**
     * With no preferred locale the incoming context is attached unchanged; otherwise the
     * locale-wrapped context replaces it.
     */
    override fun attachBaseContext(newBase: Context) {
        MDLog.d("***", "attachBaseContext: ${preferences.preferredLocale}")
        if (preferences.preferredLocale != null) {
            val locale = preferences.preferredLocale!!.toLocale()

            // An incoming ParallaxContextWrapper is wrapped again after the locale wrap, so the
            // parallax wrapper stays the outermost context.
            if (newBase is ParallaxContextWrapper) {
                val parallaxLocaleContext =
                    ParallaxContextWrapper(ContextWrapper(newBase).wrap(locale))
                super.attachBaseContext(parallaxLocaleContext)
            } else
                super.attachBaseContext(ContextWrapper(newBase).wrap(locale))
        } else
            super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Does nothing when the repository holds no study configuration, so the activity keeps its
        // theme colors.
        studyRepository.studyConfiguration?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only a black colorPrimaryDark together with a black navigation bar clears
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS; every other combination sets it, and the
                // statusBarColor assignment below only takes effect while that flag is set.
                if (colorPrimaryDark == Color.BLACK) {
                    if (window.navigationBarColor == Color.BLACK) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    } else {
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    }
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                }
                window.statusBarColor = colorPrimaryDark
            }
            // The null-safe call skips activities that have no support action bar at this point.
            supportActionBar?.setBackgroundDrawable(ColorDrawable(colorPrimary))
        }
    }

    /**
     * FLAG_SECURE is set while paused, so the system blanks the window in the recent-apps preview,
     * and it is cleared on resume so screen capture works again in the foreground.
     */
    override fun onPause() {
        super.onPause()
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    override fun onResume() {
        super.onResume()
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
