/*
 * Shows either a signed-in participant's profile or an anonymous study view in one layout by
 * switching between two sets of views, and offers avatar change, language choice, signed consents,
 * leaving the study and logout. Data comes from a view model shared with the host activity.
 * onViewCreated wires the click listeners, subscribes to the view model's profile, logout,
 * leave-study, thumbnail and locale streams, and then asks it to process the preferred language.
 * Long actions show a progress overlay and block touches on the whole window until a failure hides
 * it or a success navigates on. Visible text is resolved against the stored preferred locale, so a
 * locale change can redraw the strings in place.
 */
package com.lorvirix.axon.flask.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.makeramen.roundedimageview.RoundedImageView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.FragmentViewerActivity
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationActivity
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionFragment
import com.lorvirix.axon.flask.ui.profile.consent.SignedConsentsFragment
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.MDLog
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.navigateToLogin
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.toLocale
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.Gender
import com.lorvirix.cortex.model.contextobjects.Account
import com.squareup.picasso.Picasso
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import java.io.File

class ProfileFragment : Fragment() {

    companion object {
        const val TAG = "ProfileFragment"
    }

    /**
     * Koin's sharedViewModel scopes the instance to the host activity, so other fragments in that
     * activity see the same state and events.
     */
    private val viewModel: ProfileViewModel by sharedViewModel()
    private val preferences: PatientAppPreferences by inject()
    /**
     * Both dialogs are kept only so onStop can dismiss them.
     */
    private var leaveStudyDialog: MaterialDialog? = null
    private var logoutDialog: MaterialDialog? = null

    /* * Instance Variables * */
    private var userAccount: Account? = null

    /**
     * The chooser's result comes back through onActivityResult, where EasyImage turns it into a
     * file. The 0 is handed back to the callbacks as their type argument.
     */
    private fun chooseAvatar() {
        val context = requireContext()
        EasyImage.openChooserWithGallery(this, context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_choose_image), 0)
    }

    /**
     * Opens LanguageSelectionFragment inside FragmentViewerActivity for a result under
     * REQUEST_LANGUAGE_SELECTOR. A selection style of 1 is passed to it in the argument bundle.
     */
    private fun changePreferredLanguage() {
        val args = Bundle()
        args.putInt("extras_localization_selection_style", 1)
        FragmentViewerActivity.startActivityForResult(requireActivity(), requireContext().getLocalizedString(preferences.preferredLocale, R.string.choose_language), LanguageSelectionFragment::class.java.name, args, AppConstants.REQUEST_LANGUAGE_SELECTOR)
    }

    /**
     * Maps each listed Gender to its localized label. Any value not listed falls through to the
     * same text as Gender.Unknown.
     */
    private fun getGenderString(gender: Gender): String {
        val context = requireContext()
        return when (gender) {
            Gender.Male -> context.getLocalizedString(preferences.preferredLocale, R.string.gender_male)
            Gender.Female -> context.getLocalizedString(preferences.preferredLocale, R.string.gender_female)
            Gender.Unknown -> context.getLocalizedString(preferences.preferredLocale, R.string.gender_unknown)
            Gender.Trans -> context.getLocalizedString(preferences.preferredLocale, R.string.gender_trans)
            Gender.Other -> context.getLocalizedString(preferences.preferredLocale, R.string.gender_other)
            Gender.Neither -> context.getLocalizedString(preferences.preferredLocale, R.string.gender_neither)
            else -> context.getLocalizedString(preferences.preferredLocale, R.string.gender_unknown)
        }
    }

    /**
     * A missing name part is filled with an empty string so the two-argument format still gets
     * both values. For example, a null firstName with lastName "Lee" formats as ("", "Lee"). When
     * both names are null, the last branch formats ("", "").
     */
    private fun getUserNameString(userAccount: Account): String {
        return when {
            userAccount.firstName == null && userAccount.lastName != null -> requireContext().getString(R.string.fragment_profile_user_name, "", userAccount.lastName)
            userAccount.lastName == null && userAccount.firstName != null -> requireContext().getString(R.string.fragment_profile_user_name, userAccount.firstName, "")
            else -> {
                val context = requireContext()
                context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_user_name, userAccount.firstName ?: "", userAccount.lastName ?: "")
            }
        }
    }

    /**
     * Reverses showProgressBar. Clearing FLAG_NOT_TOUCHABLE is what lets the window take touches
     * again, so every failure path must reach this call.
     */
    private fun hideProgressBar() {
        val activity = requireActivity()
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        this.requireView().findViewById<RelativeLayout>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Asks for confirmation first and colours the positive button with the study's primary colour.
     * Only on confirm does it show the overlay and call viewModel.leaveStudy(). The outcome
     * arrives later through the leaveStudySuccess or leaveStudyFailure observers.
     */
    private fun leaveStudy() {
        val context = requireContext()
        leaveStudyDialog = MaterialDialog.Builder(requireActivity())
            .title(context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_leave_study))
            .content(context.getLocalizedString(preferences.preferredLocale, R.string.leave_study_confirm_text))
            .theme(Theme.LIGHT)
            .positiveColor(viewModel.getStudyConfiguration().colorPrimary)
            .negativeText(context.getLocalizedString(preferences.preferredLocale, R.string.leave_study_confirm_negative))
            .positiveText(context.getLocalizedString(preferences.preferredLocale, R.string.leave_study_confirm_positive))
            .onPositive { _, _ ->
                showProgressBar(requireContext().getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_leaving_study))
                viewModel.leaveStudy()
            }
            .show()
    }

    private fun loadLocalThumbnail(thumbnail: File) {
        // The avatar view must exist, because requireView() throws once the view is destroyed.
        Picasso.with(activity).load(thumbnail).into(this.requireView().findViewById<RoundedImageView>(R.id.profileAvatar))
    }

    /**
     * When no local thumbnail file exists, nothing is loaded and the avatar keeps whatever the
     * layout shows.
     */
    private fun loadThumbnail() {
        val localThumbnailFile = AppUtils.getLocalThumbnailFile(context)
        if (localThumbnailFile.exists()) {
            loadLocalThumbnail(localThumbnailFile)
        }
    }

    /**
     * Reached only from the logout confirmation dialog. The result arrives through the
     * logoutSuccess or logoutFailure observers.
     */
    private fun logout() {
        val context = requireContext()
        showProgressBar(context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_logging_out))
        viewModel.logout()
    }

    /**
     * The overlay is hidden before leaving, so the touch block does not carry over.
     */
    private fun onLeaveStudySuccess() {
        hideProgressBar()
        FragmentViewerActivity.startActivity(requireActivity(), requireContext().getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_leave_study), LeaveStudyFragment::class.java.name)
    }

    /**
     * Strings are redrawn before the language row's visibility is decided, matching the order used
     * in onViewCreated.
     */
    private fun onLocaleChanged() {
        updateStringsFromLocale()
        updateVisibilityForPreferredLanguage()
    }

    /**
     * NEW_TASK together with CLEAR_TASK starts a fresh task and drops the current back stack, so
     * Back cannot return to this profile after logout. finish() then closes the current activity.
     */
    private fun onLogoutSuccess() {
        val activity = requireActivity()
        val intent = Intent(activity, InitialConfigurationActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        activity.finish()
    }

    /**
     * The uploaded thumbnail is stored under the same file path, so Picasso's cached bitmap for
     * that file is invalidated first. Without this, loadThumbnail could show the old image from
     * memory.
     */
    private fun onThumbnailUploadSuccess() {
        Picasso.with(activity).invalidate(AppUtils.getLocalThumbnailFile(context))
        loadThumbnail()
    }

    /**
     * One handler for the logout, leave-study and thumbnail-upload failures. It always releases
     * the touch block before showing the fault's message.
     */
    private fun showFault(fault: Fault) {
        hideProgressBar()
        Toast.makeText(activity, fault.message, Toast.LENGTH_LONG).show()
    }

    private fun showLogoutConfirmationDialog() {
        val context = requireContext()
        logoutDialog = MaterialDialog.Builder(requireActivity())
            .title(context.getLocalizedString(preferences.preferredLocale, R.string.logout_confirmation_title))
            .content(context.getLocalizedString(preferences.preferredLocale, R.string.logout_confirmation))
            .theme(Theme.LIGHT)
            .positiveColor(viewModel.getStudyConfiguration().colorPrimary)
            .negativeText(context.getLocalizedString(preferences.preferredLocale, R.string.logout_confirmation_negative))
            .positiveText(context.getLocalizedString(preferences.preferredLocale, R.string.logout_confirmation_positive))
            .onPositive { _, _ -> logout() }
            .show()
    }

    /**
     * The account is stored so updateStringsFromLocale can redraw it later. A null account means
     * the anonymous views are shown and the signed-in views are hidden.
     */
    private fun showProfile(userAccount: Account?) {
        this.userAccount = userAccount
        if (userAccount != null) {
            this.updateValuesForValidAccount(userAccount)
            updateAnonymousViewVisibility(View.GONE)
        } else {
            this.updateValuesForNoAccount()
            updateAnonymousViewVisibility(View.VISIBLE)
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE stops all touch input to the activity window, not just to this fragment.
     * It stays set until hideProgressBar runs or the activity finishes.
     */
    private fun showProgressBar(text: String) {
        this.requireView().findViewById<RelativeLayout>(R.id.progressBar).visibility = View.VISIBLE
        this.requireView().findViewById<TextView>(R.id.progressBarText).text = text
        val activity = requireActivity()
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    private fun showSignedConsents() {
        FragmentViewerActivity.startActivity(requireActivity(), requireContext().getLocalizedString(preferences.preferredLocale, R.string.title_signed_consents), SignedConsentsFragment::class.java.name)
    }

    private fun showThumbnailError() {
        val context = requireContext()
        Toast.makeText(activity, context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_io_error), Toast.LENGTH_SHORT).show()
    }

    /**
     * The argument controls the anonymous views, and the signed-in views get the opposite value.
     * Only VISIBLE and GONE are inverted. Any other value, such as INVISIBLE, also sets the
     * signed-in views to GONE, so that call hides both sets.
     */
    private fun updateAnonymousViewVisibility(visibility: Int) {
        this.requireView().findViewById<LinearLayout>(R.id.anonymousHeaderContainer).visibility = visibility
        this.requireView().findViewById<RelativeLayout>(R.id.anonymousStudyInfoContainer).visibility = visibility
        this.requireView().findViewById<ImageView>(R.id.anonymousSignedConsentsSeparator).visibility = visibility
        this.requireView().findViewById<TextView>(R.id.anonymousSignedConsents).visibility = visibility
        // Signed-in views are shown only when the anonymous views are gone
        val signedInVisibility = when (visibility) {
            View.VISIBLE -> View.GONE
            View.GONE -> View.VISIBLE
            else -> View.GONE
        }
        this.requireView().findViewById<RelativeLayout>(R.id.signedHeaderContainer).visibility = signedInVisibility
        this.requireView().findViewById<RelativeLayout>(R.id.signedStudyInfoContainer).visibility = signedInVisibility
        this.requireView().findViewById<ImageView>(R.id.profileDobSeparator).visibility = signedInVisibility
        this.requireView().findViewById<RelativeLayout>(R.id.profileDobContainer).visibility = signedInVisibility
        this.requireView().findViewById<ImageView>(R.id.profileGenderSeparator).visibility = signedInVisibility
        this.requireView().findViewById<RelativeLayout>(R.id.profileGenderContainer).visibility = signedInVisibility
        this.requireView().findViewById<ImageView>(R.id.profilePhoneSeparator).visibility = signedInVisibility
        this.requireView().findViewById<RelativeLayout>(R.id.profilePhoneContainer).visibility = signedInVisibility
        this.requireView().findViewById<ImageView>(R.id.signedConsentsSeparator).visibility = signedInVisibility
        this.requireView().findViewById<TextView>(R.id.signedConsents).visibility = signedInVisibility
    }

    /**
     * The account fields are redrawn first because the date-of-birth and gender texts are
     * localized too. The cast throws if the host is not an AppCompatActivity. Views are looked up
     * as nullable and set with safe calls, so a layout without one of them is skipped silently.
     */
    private fun updateStringsFromLocale() {
        val context = requireContext()
        val actionBar = (activity as AppCompatActivity).supportActionBar

        userAccount?.let { account ->
            updateValuesForValidAccount(account)
        }

        requireView().findViewById<Button?>(R.id.logout)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_logout)
        requireView().findViewById<TextView?>(R.id.profileParticipatingTitle)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_participation)
        requireView().findViewById<TextView?>(R.id.profileStudyHeader)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_participation)
        requireView().findViewById<Button?>(R.id.leaveStudyAnon)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_leave_study)
        requireView().findViewById<Button?>(R.id.leaveStudy)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_leave_study)
        requireView().findViewById<TextView?>(R.id.profileDobLabel)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_dob)
        requireView().findViewById<TextView?>(R.id.profileGenderLabel)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_gender)
        requireView().findViewById<TextView?>(R.id.profilePhoneLabel)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_phone)
        requireView().findViewById<TextView?>(R.id.profileLanguageLabel)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_language)
        requireView().findViewById<TextView?>(R.id.anonymousSignedConsents)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_signed_consents)
        requireView().findViewById<TextView?>(R.id.signedConsents)?.text = context.getLocalizedString(preferences.preferredLocale, R.string.fragment_profile_signed_consents)
        actionBar?.title = requireContext().getLocalizedString(preferences.preferredLocale, R.string.tab_item_profile_title)
        // The language row names the locale in that locale's own language; for example, a locale
        // for German reads "Deutsch". When no preferred locale is stored, the text is set to null
        // and the row shows nothing.
        val locale = preferences.preferredLocale?.toLocale()
        requireView().findViewById<TextView?>(R.id.profileLanguage)?.text = locale?.getDisplayLanguage(locale)?.capitalize()
    }

    /**
     * In anonymous mode only the current study name is filled in.
     */
    private fun updateValuesForNoAccount() {
        requireView().findViewById<TextView>(R.id.profileCurrentStudyTitleAnon).text = preferences.currentStudyName
    }

    /**
     * A null date of birth or gender shows the localized not-applicable text. A null mobile leaves
     * the phone view untouched, so it keeps any text from an earlier call.
     */
    private fun updateValuesForValidAccount(userAccount: Account) {
        requireView().findViewById<TextView>(R.id.profileUsername).text = getUserNameString(userAccount)
        requireView().findViewById<TextView>(R.id.profileEmail).text = userAccount.email
        requireView().findViewById<TextView>(R.id.profileCurrentStudyTitle).text = preferences.currentStudyName
        if (userAccount.dob != null) {
            requireView().findViewById<TextView>(R.id.profileDob).text = AppUtils.reformatDateForClient(context, userAccount.dob)
        } else {
            requireView().findViewById<TextView>(R.id.profileDob).text = requireContext().getLocalizedString(preferences.preferredLocale, R.string.not_applicable)
        }
        if (userAccount.gender != null) {
            requireView().findViewById<TextView>(R.id.profileGender).text = getGenderString(userAccount.gender)
        } else {
            requireView().findViewById<TextView>(R.id.profileGender).text = requireContext().getLocalizedString(preferences.preferredLocale, R.string.not_applicable)
        }
        userAccount.mobile?.let { mobile ->
            requireView().findViewById<TextView>(R.id.profilePhone).text = viewModel.formatPhoneNumber(mobile)
        }
    }

    /**
     * Shows or hides the separator and the container together, driven only by the
     * displayLanguageSelector preference.
     */
    private fun updateVisibilityForPreferredLanguage() {
        if (preferences.displayLanguageSelector) {
            requireView().findViewById<ImageView>(R.id.profileLanguageSeparator).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.profileLanguageContainer).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.profileLanguageSeparator).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.profileLanguageContainer).visibility = View.GONE
        }
    }

    /**
     * Every activity result reaching this fragment is passed to EasyImage, which handles those
     * from its picker. A picked file goes to the view model for upload, and the result comes back
     * through the thumbnail upload streams.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        EasyImage.handleActivityResult(requestCode, resultCode, data, activity, object : DefaultCallback() {
            override fun onImagePicked(image: File, source: EasyImage.ImageSource, type: Int) {
                viewModel.uploadNewThumbnail(image)
            }

            override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                showThumbnailError()
                // A cancelled or failed camera capture can leave a photo file behind, so it is
                // deleted here. A failed delete is only logged.
                if (source == EasyImage.ImageSource.CAMERA) {
                    val photoFile = EasyImage.lastlyTakenButCanceledPhoto(context)
                    if (photoFile != null && !photoFile.delete()) {
                        MDLog.e(TAG, "Cannot delete the photo file: " + photoFile.name)
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * Dismissing before the activity stops keeps a dialog from outliving its window. Clearing the
     * fields drops the references, and repeated stops are harmless because of the null checks.
     */
    override fun onStop() {
        leaveStudyDialog?.dismiss()
        leaveStudyDialog = null
        logoutDialog?.dismiss()
        logoutDialog = null
        super.onStop()
    }

    /**
     * The anonymous layout is shown by default until the profile stream delivers an account.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.versionInfo).text = viewModel.getAppVersion()
        updateAnonymousViewVisibility(View.VISIBLE)
        requireView().findViewById<RoundedImageView>(R.id.profileAvatar).setOnClickListener { chooseAvatar() }
        requireView().findViewById<TextView>(R.id.anonymousSignedConsents).setOnClickListener { showSignedConsents() }
        requireView().findViewById<TextView>(R.id.signedConsents).setOnClickListener { showSignedConsents() }
        requireView().findViewById<Button>(R.id.leaveStudy).setOnClickListener { leaveStudy() }
        requireView().findViewById<Button>(R.id.leaveStudyAnon).setOnClickListener { leaveStudy() }
        requireView().findViewById<Button>(R.id.logout).setOnClickListener { showLogoutConfirmationDialog() }
        requireView().findViewById<TextView>(R.id.profileLanguage).setOnClickListener { changePreferredLanguage() }
        // Every emission, including a null account, goes through showProfile, which picks the view
        // set.
        observe(viewModel.profile) { showProfile(it) }
        observe(viewModel.logoutSuccess) { onLogoutSuccess() }
        observe(viewModel.logoutFailure) { showFault(it) }
        observe(viewModel.leaveStudySuccess) { onLeaveStudySuccess() }
        observe(viewModel.leaveStudyFailure) { showFault(it) }
        observe(viewModel.thumbnailUploadSuccess) { onThumbnailUploadSuccess() }
        observe(viewModel.thumbnailUploadFailure) { showFault(it) }
        // Goes to login when the view model reports the user as logged out. This is separate from
        // the logoutSuccess flow, which restarts at InitialConfigurationActivity.
        observe(viewModel.userLoggedOut) { navigateToLogin() }
        observe(viewModel.onLocaleChanged) { onLocaleChanged() }
        // The initial UI setup runs after all observers are registered. processPreferredLanguage
        // is called last, so any locale event it raises is handled by onLocaleChanged.
        updateVisibilityForPreferredLanguage()
        loadThumbnail()
        updateStringsFromLocale()
        viewModel.processPreferredLanguage()
    }
}
