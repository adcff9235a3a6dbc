/*
 * Hosts the initial configuration screen and passes any invitation token found in the intent's
 * data URI to the view model it shares with its fragment. A token in the launching intent is only
 * stored, while a token arriving in a later intent is stored and then announced with
 * INVITATION_TOKEN_RECEIVED so the flow already running can react to it.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.lorvirix.axon.flask.R

import org.koin.android.viewmodel.ext.android.viewModel

class InitialConfigurationActivity : AppCompatActivity() {
    private val viewModel by viewModel<InitialConfigurationViewModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_configuration)
        intent?.data?.getQueryParameter("c_invite_token")?.let { inviteToken ->
            viewModel.setInviteToken(inviteToken)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.data?.getQueryParameter("c_invite_token")?.let { inviteToken ->
            viewModel.setInviteToken(inviteToken)
            viewModel.onEvent(ConfigEvent.INVITATION_TOKEN_RECEIVED)
        }
    }

    override fun onPause() {
        super.onPause()
        // The window is secure-flagged only while paused, and onResume clears the flag again.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onResume() {
        super.onResume()
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
