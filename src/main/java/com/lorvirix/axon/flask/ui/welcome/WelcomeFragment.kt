/*
 * Fills the welcome screen from WelcomeViewModel and ends the hosting activity with the user's
 * choice. The study name comes from preferences and the logo from the file AppUtils keeps under
 * configuration/. The gradient and join-button styling come from the study configuration when
 * there is one. Both buttons finish the activity with RESULT_OK and a UserActions value under
 * USER_ACTION. The caller reads that extra to decide which path follows.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.views.GradientFaderView
import com.lorvirix.axon.flask.utils.AppUtils
import com.squareup.picasso.Picasso
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Shows the study and lets the user join it or log in.
 */
class WelcomeFragment : Fragment() {

    enum class UserActions { JOIN_STUDY, LOGIN }

    private val viewModel: WelcomeViewModel by viewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_welcome, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.welcomeStudyName).text = viewModel.studyName
        val logo = AppUtils.getLocalStudyLogo(requireContext())
        // Without a saved logo file, the image view keeps whatever its layout gives it.
        if (logo.exists()) {
            Picasso.with(requireContext()).load(logo).into(view.findViewById<ImageView>(R.id.welcomeStudyLogo))
        }
        // With no configuration, the background and join button keep their layout defaults.
        viewModel.studyConfiguration?.let {
            view.findViewById<GradientFaderView>(R.id.backgroundFader).setColors(it.gradientPrincipal, it.gradientSecondary)
            view.findViewById<Button>(R.id.joinStudyButton).background = it.whiteButtonDrawable
            view.findViewById<Button>(R.id.joinStudyButton).setTextColor(it.whiteButtonTextColorStateList)
        }
        view.findViewById<Button>(R.id.joinStudyButton).setOnClickListener { finishWith(UserActions.JOIN_STUDY) }
        view.findViewById<Button>(R.id.loginButton).setOnClickListener { finishWith(UserActions.LOGIN) }
    }

    private fun finishWith(action: UserActions) {
        requireActivity().apply {
            // The enum goes in as a Serializable extra, so the caller must read it back as a
            // Serializable under USER_ACTION.
            setResult(Activity.RESULT_OK, Intent().putExtra(USER_ACTION, action))
            finish()
        }
    }

    companion object {
        const val USER_ACTION = "1001"
    }
}
