/*
 * Runs the login screen: it collects email, password and an optional verification token, hands
 * them to LoginViewModel, and reacts to the view model's observable streams by showing progress,
 * toasts, the fingerprint option or dialog, or by leaving for the main screen. Fragment lifecycle
 * callbacks and activity results are passed on to the view model, so it sees the same order of
 * events. A bottom sheet holds the password-reset form. While the sheet slides, the login form
 * shifts up, and a back press collapses the sheet first. Colours come from
 * viewModel.studyConfiguration, and preferences supply the last email and the fingerprint choice.
 */
package com.lorvirix.axon.flask.ui.login

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.dialogs.FlaskFullscreenProgressDialog
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity
import com.lorvirix.axon.flask.ui.main.MainActivity
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.cortex.model.Fault
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_login.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class LoginFragment : Fragment(), MainActivity.OnBackPressedListener {

    private val viewModel:LoginViewModel by viewModel()
    private val preferences:PatientAppPreferences by inject()
    /**
     * Built on first click of the change-user button, so requireContext() and viewModel are
     * available by then.
     */
    private val changeUserConfirmationDialog by lazy { buildChangeUserConfirmationDialog() }
    /**
     * Built on first access, either from the showFingerPrintDialog observer or from the dismiss
     * call in onDestroy.
     */
    private val fingerprintDialog  by lazy { buildProgressDialog() }
    /**
     * resetContainer comes from the inflated layout, so this must not be read before
     * onViewCreated; addListeners is the earliest use.
     */
    private val bottomSheetBehavior: BottomSheetBehavior<View> by lazy {
        BottomSheetBehavior.from(resetContainer)
    }

    // region onBackPressedListener

    override fun onBackPressed():Boolean {
        // Returns true only when the reset sheet was expanded, consuming the back press; otherwise
        // the activity handles it.
        val visible = bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
        if (visible) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        return visible
    }

    // endregion

    // region lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.onCreate()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_login, parent, false)
    }

    override fun onDestroy() {
        viewModel.onDestroy()
        fingerprintDialog.dismiss()
        hideProgress()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }

    override fun onResume() {
        super.onResume()
        // With no saved email, the username field gets focus; otherwise it is prefilled. The safe
        // calls tolerate a missing view.
        if (preferences.email.isNullOrEmpty()) {
            userName?.requestFocus()
        } else {
            userName?.setText(preferences.email)
        }
        viewModel.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
        addListeners()
        addObservers()
        loadOrgLogo()
    }

    // endregion

    // region ui

    private fun setupView() {

        try {
            // Shows the app's versionName. A NameNotFoundException is logged and the text is left
            // unchanged.
            appVersion.text = requireContext().packageManager.getPackageInfo(requireContext().packageName,0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            MDLog.e(TAG, "Failed to hide keyboard: ${e.message}")
        }

        // The button stays hidden until the showChangeUser stream fires.
        changeUserButton.visibility = View.GONE
        val studyConfiguration = viewModel.studyConfiguration
        backgroundFader.setColors(studyConfiguration.gradientPrincipal, studyConfiguration.gradientSecondary)

        loginButton.background = studyConfiguration.whiteButtonDrawable
        loginButton.setTextColor(studyConfiguration.whiteButtonTextColorStateList)

        changeUserButton.background = studyConfiguration.principalColorButtonDrawable
        changeUserButton.setTextColor(studyConfiguration.whiteToSecondaryColorStateList)

        forgotPasswordButton.background = studyConfiguration.whiteButtonDrawable
        forgotPasswordButton.setTextColor(studyConfiguration.whiteButtonTextColorStateList)


        // The fader animation starts only when the preference enables it.
        if (preferences.isBackgroundFaderAnimationEnabled) {
            backgroundFader.startImageLoadingAnimation()
        }
    }

    // endregion

    // region click listeners

    private fun addListeners() {
        loginButton.setOnClickListener {
            // Email and token are trimmed, but the password is passed as typed, so surrounding
            // spaces in it are kept.
            viewModel.login(userName.text.toString().trim(), userPassword.text.toString(), userToken.text.toString().trim())
        }

        logoImage.setOnClickListener {
            viewModel.logoClicked()
        }

        changeUserButton.setOnClickListener {
            changeUserConfirmationDialog.show()
        }

        forgotPasswordButton.setOnClickListener {
            viewModel.forgotPassword(recoveryEmail.text.toString().trim())
        }

        forgotPasswordTextView.setOnClickListener {
            // Peek height matches the link's height, so the collapsed sheet shows only that row.
            // The click toggles between collapsed and expanded, and any other state, such as
            // dragging or settling, goes to collapsed.
            bottomSheetBehavior.peekHeight = forgotPasswordTextView.height
            forgotPasswordTextView.requestLayout()
            if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }

        bottomSheetBehavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {}

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // The form moves up by the bottom edge plus margin of the lowest visible button,
                // scaled by slideOffset (0 collapsed, 1 expanded). For example, a loginButton
                // bottom of 800 px with a 16 px margin at offset 0.5 gives translationY −408.
                val anchorView = if (changeUserButton.visibility == View.VISIBLE) changeUserButton else loginButton
                val anchorParams: ViewGroup.MarginLayoutParams = anchorView.layoutParams as ViewGroup.MarginLayoutParams
                loginContainer.translationY = -slideOffset * ((anchorView.bottom + anchorParams.bottomMargin))
            }
        })

    }

    // endregion

    // region view model

    private fun addObservers() {
        // Observers are registered in onViewCreated, after the views they touch exist.
        observe(viewModel.populateEmail, this::populateEmail)
        observe(viewModel.launchMain) { launchMain() }
        // A delivered study leads to the same exit as launchMain.
        observe(viewModel.study) { launchMain() }
        observe(viewModel.studyDownloadFault) { onStudyDownloadFault() }
        observe(viewModel.progressText, this::showProgress)
        observe(viewModel.fault, this::showFault)
        observe(viewModel.decryptedPassword) { fingerprintAuthSuccess(it) }
        observe(viewModel.authenticationFailed) { fingerprintAuthFailed(it) }
        observe(viewModel.userNameError) { showUsernameError() }
        observe(viewModel.passwordError) { showPasswordError() }
        observe(viewModel.verificationToken) { showVerificationToken() }
        observe(viewModel.showFingerPrintOption) { showFingerprintOption(it) }
        observe(viewModel.showFingerPrintDialog) { fingerprintDialog.show() }
        observe(viewModel.resetPasswordSuccess) { resetPasswordSuccess() }
        observe(viewModel.loginSuccess) { loginSuccess() }
        // Cancelling login closes the hosting activity, not just this fragment.
        observe(viewModel.cancelLogin) { requireActivity().finish() }
        observe(viewModel.showChangeUser) { showChangeUser() }
    }

    private fun onStudyDownloadFault() {
        // Progress is dismissed before the server error screen opens, so the overlay does not
        // remain behind it.
        hideProgress()
        launchServerErrorNotification()
    }

    private fun populateEmail(email:String) {
        userName.setText(email)
    }

    private fun launchMain() {
        // Onboarding is marked done before leaving, so the flag is saved even though this activity
        // is finished next.
        preferences.isOnboardingDone = true
        with(requireActivity()) {
            // CLEAR_TOP plus finishAffinity removes this task's other activities, so back from
            // main does not return to login.
            this@LoginFragment.startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finishAffinity()
            // A zero transition removes the switch animation.
            overridePendingTransition(0, 0)
        }
    }

    private fun showChangeUser() {
        changeUserButton.visibility = View.VISIBLE
    }

    private fun showPasswordError() {
        Toast.makeText(requireContext(), resources.getString(R.string.login_empty_password_text), Toast.LENGTH_LONG).show()
    }

    private fun showUsernameError() {
        Toast.makeText(requireContext(), resources.getString(R.string.login_empty_email_text), Toast.LENGTH_LONG).show()
    }

    private fun resetPasswordSuccess() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        // The reset sheet collapses before the snackbar is anchored to it.
        AppUtils.createStyledSnackbar(resetContainer, resources.getString(R.string.login_forgot_password_success_text), 0, -1).show()
    }

    private fun loginSuccess() {
        // Drops Picasso's cached image for the local thumbnail file so a later load reads it
        // again.
        Picasso.with(requireContext()).invalidate(AppUtils.getLocalThumbnailFile(requireContext()))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above, the typed password is handed to the view model together with
            // the fingerprint switch state, and the fingerprint dialog is closed.
            viewModel.saveEncryptedPassword(userPassword.text.toString(), fingerprintSwitch.isChecked)
            fingerprintDialog.dismiss()
        }
    }

    private fun showVerificationToken() {
        userTokenLayout.visibility = View.VISIBLE
    }

    // endregion

    // region Progress

    private val fullscreenProgress by lazy {  FlaskFullscreenProgressDialog(requireContext()) }

    private fun showProgress(message: String?) {
        // The dialog is created only if not already showing, so repeated progress messages do not
        // stack. The message must be non-null, otherwise !! throws.
        if (!fullscreenProgress.isShowing) {
            fullscreenProgress.createDetailOnly(message!!, false,
                    viewModel.studyConfiguration.gradientPrincipal, viewModel.studyConfiguration.gradientSecondary)
        }
    }

    private fun hideProgress() {
        if (fullscreenProgress.isShowing){
            fullscreenProgress.dismiss()
        }
    }

    // endregion

    // region faults

    private fun showFault(fault: Fault?) {
        hideProgress()
        // A null fault yields a toast with no text.
        Toast.makeText(requireContext(), fault?.message, Toast.LENGTH_LONG).show()
    }

    private fun launchServerErrorNotification() {
        // The result returns through onActivityResult with REQUEST_ERROR and is passed to the view
        // model there.
        startActivityForResult(Intent(requireContext(), ServerErrorActivity::class.java).putExtra("extra_error_show_cancel_key", true), AppConstants.REQUEST_ERROR)
    }

        // endregion

    // region fingerprint support

    private fun showFingerprintOption(showIcon:Boolean) {
        if (showIcon) {
            fingerprintContainer.visibility = View.VISIBLE
            // The listener is attached before isChecked is set, so restoring a different stored
            // value fires it, updating the icon and writing the same value back. If the stored
            // value already matches the switch, the icon keeps its layout default.
            fingerprintSwitch.setOnCheckedChangeListener { _, isChecked ->
                fingerprintIcon.setImageResource(if (isChecked)
                    R.drawable.ic_action_fingerprint_enabled
                else
                    R.drawable.ic_action_fingerprint_disabled)

                preferences.isUsingFingerprint = isChecked
            }
            fingerprintSwitch.isChecked = preferences.isUsingFingerprint
        } else {
            fingerprintContainer.visibility = View.GONE
        }
    }

    private fun fingerprintAuthSuccess(password: String) {
        userPassword.setText(password)
    }

    private fun fingerprintAuthFailed(error:String) {
        Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
    }

    // endregion

    // region activity result

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every request code, including REQUEST_ERROR, is forwarded to the view model.
        viewModel.handleActivityResult(requestCode, resultCode, data)
    }

    // endregion

    // region logo handling

    private fun loadOrgLogo() {
        val logo = AppUtils.getLocalOrgLogo(requireContext())
        // A stored organisation logo is used when its file exists; otherwise the bundled logo is
        // shown.
        if (logo.exists()) {
            Picasso.with(requireContext()).load(logo).into(logoImage)
        } else {
            Picasso.with(requireContext()).load(R.drawable.logo_lorvirix_white_padded).into(logoImage)
        }
    }

    // endregion

    // region dialogs

    private fun buildChangeUserConfirmationDialog():MaterialDialog {
        return MaterialDialog.Builder(requireContext())
                .title(resources.getString(R.string.login_change_user_confirm_title))
                .content(resources.getString(R.string.login_change_user_confirm_text))
                .theme(Theme.LIGHT)
                .positiveColor(viewModel.studyConfiguration.colorPrimary)
                .negativeColor(viewModel.studyConfiguration.colorPrimary)
                .negativeText(resources.getString(R.string.login_change_user_confirm_negative))
                .positiveText(resources.getString(R.string.login_change_user_confirm_positive))
                .onPositive { _, _ ->
                    viewModel.changeUser()
                    // After the view model changes the user, the app restarts from its launcher
                    // entry point.
                    launchEntryPoint()
                }.build()
    }

    private fun buildProgressDialog(): MaterialDialog {
        val dialog = MaterialDialog.Builder(requireContext())
                .customView(R.layout.dialog_fingerprint, false)
                .positiveText(R.string.cancel_button_text)
                .onPositive { _, _ ->
                    viewModel.cancelFingerPrintHelper()
                    userPassword.requestFocus()
                }.build()
        // The title includes the current study name; if the custom view or title view is missing,
        // it is left unchanged.
        dialog.customView?.findViewById<TextView>(R.id.dialog_fingerprint_title)?.text = getString(R.string.login_fingerprint_dialog_title, preferences.currentStudyName)
        return dialog
    }

    // endregion

    // region start task

    private fun launchEntryPoint() {
        // If the package has no launch intent, nothing is started, but the activity is still
        // finished below.
        requireContext().packageManager.getLaunchIntentForPackage(requireContext().packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(this)
        }
        requireActivity().finish()
    }

    // endregion

    companion object {

        /**
         * Tag passed to MDLog for this fragment's log lines.
         */
        const val TAG = "LoginFragment"

    }

}
