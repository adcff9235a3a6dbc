/*
 * Collects an email and a PIN from two text fields and trims both before handing them to
 * VerificationViewModel, which does all the checks. Any text the view model publishes on message
 * is written into verificationMessage. The verified event ends the activity.
 */
package com.lorvirix.axon.flask.ui.verification

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.utils.observe
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Asks for the email and the PIN of an invitation. Finishes with RESULT_OK once they are
 * verified; going back finishes with RESULT_CANCELED.
 */
class VerificationActivity : StyledAppCompatActivity() {

    private val viewModel: VerificationViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        val email = findViewById<EditText>(R.id.verificationEmail)
        findViewById<Button>(R.id.verifyButton).setOnClickListener {
            // Both fields are read at tap time, so the text current at that moment is sent;
            // surrounding spaces are dropped first.
            viewModel.verify(email.text.toString().trim(), findViewById<EditText>(R.id.verificationPin).text.toString().trim())
        }
        // Resending uses only the email field; the PIN field is ignored.
        findViewById<Button>(R.id.resendPinButton).setOnClickListener { viewModel.resendPin(email.text.toString().trim()) }
        observe(viewModel.message) { findViewById<TextView>(R.id.verificationMessage).text = it }
        observe(viewModel.verified) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
