/*
 * Hosts the main screen: it inflates the layout, adds a MainFragment to the fragment container on
 * first creation, and passes language-selector results on to that fragment. While the activity is
 * alive it listens on a local broadcast channel for foreground notification messages and shows
 * each non-blank one in a dialog. The receiver is registered in onCreate only after the redirect
 * check and removed in onDestroy, so it lives no longer than the activity.
 */
package com.lorvirix.axon.flask.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.extensions.willRedirectToLaunchActivity
import com.lorvirix.axon.flask.utils.AppConstants

class MainActivity : StyledAppCompatActivity() {
    interface OnBackPressedListener {
        fun onBackPressed(): Boolean
    }

    /**
     * Shows the message extra in a light-themed dialog, and a null or blank message shows nothing.
     * BadTokenException, thrown when the activity window can no longer host a dialog, is logged
     * instead of crashing the app.
     */
    private val notificationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val message = intent.getStringExtra("foreground_notification_message")
                if (!message.isNullOrBlank()) {
                    MaterialDialog.Builder(this@MainActivity)
                            .title(R.string.app_name)
                            .content(message)
                            .theme(Theme.LIGHT)
                            .positiveText(R.string.okay_button_text)
                            .build()
                            .show()
                }
            } catch (ex: WindowManager.BadTokenException) {
                Log.e("MainActivity", "MaterialDialog: ${ex.message}")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only the language selector result goes to the fragment held in fragmentContainer,
            // and every other request code takes the default path.
            AppConstants.REQUEST_LANGUAGE_SELECTOR -> {
                (supportFragmentManager?.findFragmentById(R.id.fragmentContainer) as MainFragment)
                        .handleActivityResult(requestCode, resultCode, data)
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // We skip setting the content view etc. if we're going to redirect to the launch activity.
        if (willRedirectToLaunchActivity(savedInstanceState)) {
            return
        }

        setContentView(R.layout.activity_main)

        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, IntentFilter("foreground_notification"))

        // This runs only on first creation. After recreation the fragment manager restores the
        // existing MainFragment, so adding it again would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager?.beginTransaction()?.apply {
                add(R.id.fragmentContainer, MainFragment())
            }?.commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any failure while unregistering is logged and swallowed so teardown still completes.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver)
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to unregister receiver: ${e.message}")
        }
    }
}
