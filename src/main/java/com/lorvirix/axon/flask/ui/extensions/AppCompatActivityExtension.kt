package com.lorvirix.axon.flask.ui.extensions

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.Axon

/**
 * Checks whether the activity is being restored while Axon has no task manager;
 * if so, restarts the app through its launch intent in a fresh task, finishes
 * the current activity and returns true.
 */
fun AppCompatActivity.willRedirectToLaunchActivity(savedInstanceState: Bundle?): Boolean {
    // A null bundle means a fresh start rather than a restore, so nothing is redirected.
    return savedInstanceState?.let {
        if (Axon.sharedInstance().taskManager == null) {
            packageManager.getLaunchIntentForPackage(packageName)?.apply {
                // CLEAR_TASK with NEW_TASK drops the restored back stack, so the launch activity
                // starts alone.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(this)
                finish()
            }
            true
        } else {
            false
        }
    } ?: false
}
