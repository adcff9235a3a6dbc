/*
 * Drives the screens of the initial configuration flow by observing the view model's config state
 * and launching the environment picker, verification, welcome or language activity, or the main or
 * login activity once configuration is done. Results from the launched activities return through
 * onActivityResult, keyed by the request codes in the companion object, and become view-model
 * events or calls that move the state on. Message, error and retry-button views show the view
 * model's progress and failures, and retry asks the view model to try again. The view model is
 * shared with the host activity, so invite tokens stored there are seen by the same instance.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionActivity
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionActivity
import com.lorvirix.axon.flask.ui.verification.VerificationActivity
import com.lorvirix.axon.flask.ui.welcome.WelcomeActivity
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.sharedViewModel

class InitialConfigurationFragment : Fragment() {

    private val viewModel by sharedViewModel<InitialConfigurationViewModel>()
    private val preferences by inject<PatientAppPreferences>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ENVIRONMENT_PICKER) {
            when {
                // A picker result with data is read and saved by the view model. Result code 2
                // leaves through the activity's back handling. Any other result, including OK
                // without data, resets the state to INITIAL_LOAD.
                resultCode == Activity.RESULT_OK && data != null -> viewModel.retrieveAndSaveEnvironmentPickerConfig(data)
                resultCode == 2 -> requireActivity().onBackPressed()
                else -> viewModel.configState.postValue(ConfigState.INITIAL_LOAD)
            }
        }
        // Only OK and CANCELED are mapped to events; any other verification result code is
        // ignored.
        if (requestCode == ACCOUNT_VERIFICATION) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.onEvent(ConfigEvent.ACCOUNT_VERIFIED)
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                viewModel.onEvent(ConfigEvent.ACCOUNT_NOT_VERIFIED)
            }
        }
        if (requestCode == WELCOME) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                viewModel.processWelcomeUserInteraction(data)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling the welcome screen reopens it, so the user stays there until they
                // choose an action.
                startActivityForResult(Intent(activity, WelcomeActivity::class.java), WELCOME)
            }
        }
        if (requestCode == LANGUAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                //show the spinner right away, since we move away and back.
                loadWithMessage("")
                viewModel.processLanguageSelection(data)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // Cancelling language selection hands control to the activity's back handling.
                requireActivity().onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Observers use the fragment itself as lifecycle owner and are registered before
        // viewModel.onCreate(), so they are in place when the flow starts.
        observe(this, viewModel.closeInitialFlow) {
            requireActivity().finish()
        }
        observe(this, viewModel.message) {
            loadWithMessage(it)
        }
        observe(this, viewModel.error) {
            showRetryWithMessage(it)
        }
        //empty observers keep the mediators active
        observe(this, viewModel.studyMediator) {
        }
        observe(this, viewModel.resourcesMediator) {
        }
        observe(this, viewModel.assetsMediator) {
        }
        // Only states that need another activity are handled here; every other state causes no
        // navigation.
        observe(this, viewModel.configStateMediator) {
            when (it) {
                ConfigState.ENV_PICKER -> startActivityForResult(Intent(activity, EnvironmentSelectionActivity::class.java), ENVIRONMENT_PICKER)
                ConfigState.ACCOUNT_VERIFICATION -> startActivityForResult(Intent(activity, VerificationActivity::class.java), ACCOUNT_VERIFICATION)
                ConfigState.CONFIGURATION_DONE_JOIN_STUDY -> {
                    val intent = Intent(activity, com.lorvirix.axon.flask.ui.main.MainActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK removes the existing activities from the
                    // task, so back cannot return to the configuration screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    activity?.finish()
                }
                ConfigState.CONFIGURATION_DONE_LOGIN -> {
                    val intent = Intent(activity, com.lorvirix.axon.flask.ui.login.LoginActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    activity?.finish()
                }
                ConfigState.WELCOME_SCREEN -> {
                    val intent = Intent(activity, WelcomeActivity::class.java)
                    startActivityForResult(intent, WELCOME)
                }
                ConfigState.MANUALLY_PREFERRED_LOCALE -> {
                    val intent = Intent(activity, LanguageSelectionActivity::class.java)
                    startActivityForResult(intent, LANGUAGE)
                }
                else -> {}
            }
        }
        viewModel.onCreate()
    }

    private fun loadWithMessage(message: String) {
        requireView().findViewById<TextView>(R.id.messageView).setText(message)
        showLoading()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_initial_configuration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The retry label comes from the preferred locale stored in preferences rather than the
        // device locale.
        updateStringsFromLocale()
        requireView().findViewById<Button>(R.id.retryButton).setOnClickListener {
            hideRetry()
            showLoading()
            // The button is hidden and the spinner shown before retrying, so a new error can show
            // the button again.
            viewModel.retry()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun hideRetry() {
        requireView().findViewById<Button>(R.id.retryButton).isVisible = false
    }

    private fun showRetry() {
        requireView().findViewById<Button>(R.id.retryButton).isVisible = true
    }

    private fun showLoading() {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.loadingView).show()
    }

    private fun showRetryWithMessage(message: String) {
        requireView().findViewById<TextView>(R.id.messageView).setText(message)
        showRetry()
    }

    private fun updateStringsFromLocale() {
        requireView().findViewById<Button>(R.id.retryButton).text = context?.getLocalizedString(preferences.preferredLocale, R.string.retry_button_text)
    }

    companion object {
        /**
         * Request codes passed to startActivityForResult; they must differ so onActivityResult can
         * tell the results apart.
         */
        const val ENVIRONMENT_PICKER = 1001
        const val ACCOUNT_VERIFICATION = 1002
        const val INTRO = 1003
        const val WELCOME = 1004
        const val LANGUAGE = 1005
    }
}
