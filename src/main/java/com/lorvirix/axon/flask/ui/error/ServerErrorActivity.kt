/*
 * Displays the server error screen, styles its buttons from the study configuration when one
 * exists, and returns an intent carrying the chosen action, the error source and any task result.
 * onCreate reads the task result from the launching intent and wires up retry and cancel. Cancel
 * goes through a confirmation dialog first. Between onStart and onStop a connectivity receiver
 * tells the view model when a network appears. The observed networkAvailable value then finishes
 * with a retry on its own, but only if the intent carried a task result.
 */
package com.lorvirix.axon.flask.ui.error

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.annotation.RequiresPermission
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.extensions.willRedirectToLaunchActivity
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import kotlinx.android.synthetic.main.activity_contact_server_error.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.researchstack.backbone.result.TaskResult

// Shows a server error screen and returns the user's retry or cancel choice to the caller
class ServerErrorActivity : AppCompatActivity() {

    private val viewModel: ErrorViewModel by viewModel()
    private val preferences: PatientAppPreferences by inject()

    /**
     * The result code is always RESULT_OK, and the real choice travels in "extra_error_key". The
     * error source is copied from the launching intent and falls back to the general error source.
     * The task result is attached only when it is non-null.
     */
    private fun setResultAndFinish(resultCode: Int, taskResult: TaskResult?) {
        val result = Intent()
        result.putExtra("extra_error_key", resultCode)
        result.putExtra("extras_server_error_source", intent.getIntExtra("extras_server_error_source",
                AppConstants.SERVER_ERROR_SOURCE_GENERAL_ERROR))
        if (taskResult != null) {
            result.putExtra("ViewTaskActivity.ExtraTaskResult", taskResult)
        }
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    /**
     * Only the positive button finishes the activity, with the cancel action. The negative button
     * just closes the dialog and leaves the error screen open.
     */
    private fun showCancelNotificationDialog(taskResult: TaskResult?) {
        MaterialDialog.Builder(this)
                .title(R.string.cancel_confirmation_dialog_title)
                .content(R.string.main_no_network)
                .theme(Theme.LIGHT)
                .positiveColor(ContextCompat.getColor(this@ServerErrorActivity, R.color.colorPrimary))
                .negativeColor(ContextCompat.getColor(this@ServerErrorActivity, R.color.colorPrimary))
                .negativeText(R.string.cancel_button_text)
                .positiveText(R.string.okay_button_text)
                .onPositive { _, _ -> setResultAndFinish(AppConstants.EXTRA_ERROR_CANCEL_ACTION, taskResult) }
                .build()
                .show()
    }

    /**
     * Back is swallowed, so the screen can only be left through retry, confirmed cancel or network
     * recovery.
     */
    override fun onBackPressed() {
        //NO-OP
    }

    /**
     * The preferred locale is read again on each call, which runs from onResume, so a language
     * change made while the screen was paused shows up when it returns.
     */
    private fun updateStringsToPreferredLocale() {
        msgTextView?.text = getLocalizedString(this@ServerErrorActivity, preferences.preferredLocale,
                R.string.contact_server_error)
        retryButton?.text = getLocalizedString(this@ServerErrorActivity, preferences.preferredLocale,
                R.string.retry_button_text)
        cancelButton?.text = getLocalizedString(this@ServerErrorActivity, preferences.preferredLocale,
                R.string.cancel_button_text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a restore without a task manager, the extension has already finished this activity,
        // so the method returns before the layout is set or any view is touched.
        if (willRedirectToLaunchActivity(savedInstanceState)) return
        setContentView(R.layout.activity_contact_server_error)
        viewModel.getStudyConfiguration()?.let {
            retryButton.background = it.whiteButtonDrawable
            retryButton.setTextColor(it.whiteButtonTextColorStateList)
            cancelButton.background = it.lightBlueButtonDrawable
            cancelButton.setTextColor(it.whiteToSecondaryColorStateList)
        }
        // The click listeners below capture this variable. It is filled in further down in
        // onCreate, before any click can arrive.
        var taskResult: TaskResult? = null
        // The automatic retry reads the task result from the intent again. If none was passed, a
        // returning network does nothing, and the user must press retry.
        observe(this, viewModel.networkAvailable) {
            if (it) {
                val extras = this.intent.extras
                val serializable = extras?.getSerializable("ViewTaskActivity.ExtraTaskResult")
                serializable?.let {
                    setResultAndFinish(AppConstants.EXTRA_ERROR_RETRY_ACTION, (it as TaskResult))
                }
            }
        }
        val extras = this.intent.extras
        // The cancel button becomes visible only when this flag is true and a task result was also
        // passed.
        val showCancelButton = extras?.getBoolean("extra_error_show_cancel_key", false) ?: false
        val serializable = extras?.getSerializable("ViewTaskActivity.ExtraTaskResult")
        serializable?.let {
            taskResult = it as TaskResult
            if (showCancelButton) {
                cancelButton.visibility = View.VISIBLE
            }
        }
        retryButton.setOnClickListener {
            setResultAndFinish(AppConstants.EXTRA_ERROR_RETRY_ACTION, taskResult)
        }
        cancelButton.setOnClickListener {
            showCancelNotificationDialog(taskResult)
        }
    }

    public override fun onPause() {
        super.onPause()
        // FLAG_SECURE is set while the screen is paused, which keeps its content out of
        // screenshots and the recents preview. It is cleared again on resume.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    public override fun onResume() {
        super.onResume()
        updateStringsToPreferredLocale()
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onStart() {
        super.onStart()
        // Registering here must stay paired with unregistering in onStop. Unregistering a receiver
        // that was never registered throws an IllegalArgumentException.
        registerReceiver(networkStatusReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(networkStatusReceiver)
    }

    /**
     * Broadcasts that report a lost connection are ignored. The view model is told only when the
     * active network is connected or connecting.
     */
    private val networkStatusReceiver = object : BroadcastReceiver() {
        @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
        override fun onReceive(context: Context, intent: Intent) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm?.let {
                val activeNetwork = cm.activeNetworkInfo
                if (activeNetwork != null && activeNetwork.isConnectedOrConnecting) {
                    viewModel.networkAvailable()
                }
            }
        }
    }
}
