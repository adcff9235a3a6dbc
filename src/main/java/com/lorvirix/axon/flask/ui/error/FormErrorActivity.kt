/*
 * Error screen that shows a message from the launching intent, styles its buttons from the study
 * configuration read through ErrorViewModel, and returns the user's choice to the caller. Retry
 * and cancel both end in setResultAndFinish, which reports RESULT_OK with the chosen action in
 * extra_error_key. Cancel is shown only when the caller passes extra_error_show_cancel_key as
 * true.
 */
package com.lorvirix.axon.flask.ui.error

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.extensions.willRedirectToLaunchActivity
import com.lorvirix.axon.flask.ui.views.GradientFaderView
import com.lorvirix.axon.flask.utils.AppConstants
import org.koin.androidx.viewmodel.ext.android.viewModel

class FormErrorActivity : AppCompatActivity() {

    private val viewModel by viewModel<ErrorViewModel>()

    /**
     * The result code is always RESULT_OK, so callers must read extra_error_key to tell retry from
     * cancel. The nullable lookup lets layouts without a backgroundFader still finish normally.
     */
    private fun setResultAndFinish(result: Int) {
        findViewById<GradientFaderView?>(R.id.backgroundFader)?.stopImageLoadingAnimation()
        val resultIntent = Intent().apply {
            putExtra("extra_error_key", result)
        }
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When this returns true the activity stops before inflating its layout, so none of the
        // setup below runs.
        if (willRedirectToLaunchActivity(savedInstanceState)) return
        setContentView(R.layout.activity_form_server_error)

        viewModel.getStudyConfiguration()?.run {
            findViewById<Button>(R.id.retryButton).apply {
                background = whiteButtonDrawable
                setTextColor(whiteButtonTextColorStateList)
            }
            findViewById<Button>(R.id.cancelButton).apply {
                background = lightBlueButtonDrawable
                setTextColor(whiteToSecondaryColorStateList)
            }

            findViewById<TextView>(R.id.msgTextView).apply { setTextColor(colorPrimary) }
        }

        val showCancel =
            intent.extras?.getBoolean("extra_error_show_cancel_key", false) ?: false

        // A missing key yields an empty string, while missing extras yield null, which the
        // TextView shows as empty text.
        val formErrorMsg = intent.extras?.getString("extra_form_error_msg", "")

        if (showCancel) {
            findViewById<Button>(R.id.cancelButton).apply {
                visibility = View.VISIBLE
            }
        }
        findViewById<TextView>(R.id.msgTextView).apply {
            text = formErrorMsg
        }
        // 1 = retry, 3 = cancel
        findViewById<Button>(R.id.retryButton).apply {
            setOnClickListener {
                setResultAndFinish(AppConstants.EXTRA_ERROR_RETRY_ACTION)
            }
        }

        findViewById<Button>(R.id.cancelButton).apply {
            setOnClickListener {
                setResultAndFinish(AppConstants.EXTRA_ERROR_CANCEL_ACTION)
            }
        }
    }

    /**
     * Repeats the FLAG_SECURE toggle of StyledAppCompatActivity, because this class extends
     * AppCompatActivity directly.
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
