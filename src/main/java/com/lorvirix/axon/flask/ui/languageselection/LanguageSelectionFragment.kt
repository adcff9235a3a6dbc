/*
 * Lets the user pick a language from the locales the view model fetches and returns the choice to
 * the calling activity. Observers are attached once the view exists; onActivityCreated then reads
 * the style, sets up the toolbar and confirm button, and asks the view model for locales. Each
 * locales emission builds a new LanguageAdapter whose taps go to the view model, and each
 * selection emission updates the confirm button. Tapping confirm stores the choice, returns it as
 * LOCALE_EXTRA with RESULT_OK and finishes the activity.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.MDLog

import org.koin.android.viewmodel.ext.android.viewModel

class LanguageSelectionFragment : androidx.fragment.app.Fragment() {

  companion object {
    const val LOCALE_EXTRA = "locale_extra"
  }

  private val viewModel: LanguageSelectionViewModel by viewModel()
  /**
   * Starts as FIRST_RUN_STYLE and changes only when the intent carries an extra_arguments bundle;
   * any value other than the two styles matches no branch below.
   */
  private var style: Int? = LanguageSelectionActivity.FIRST_RUN_STYLE

  /**
   * Registered from onViewCreated, which runs before the fetch started in onActivityCreated.
   */
  private fun addObservers() {

    observe(this, viewModel.studyLocales) {
      onStudyLocalesChanged(it)
    }

    observe(this, viewModel.localeSelected) {
      onSelectedLocaleChanged(it)
    }
  }

  /**
   * Whatever value arrives, the confirm text turns white. Profile style shows or hides the button
   * by the flag, while first-run style enables the button that setStyle disabled.
   */
  private fun onSelectedLocaleChanged(showConfirmBar: Boolean) {
    MDLog.d("***", "onSelectedLocaleChanged - showConfirmBar: $showConfirmBar")
    updateConfirmActionColor(R.color.white)
    when (style) {
      LanguageSelectionActivity.PROFILE_STYLE -> {
        val confirmTextView: TextView? = requireView().findViewById(R.id.confirmAction)
        confirmTextView?.visibility = if (showConfirmBar) View.VISIBLE else View.GONE
      }

      LanguageSelectionActivity.FIRST_RUN_STYLE -> {
        val confirmTextView: TextView? = requireView().findViewById(R.id.confirmAction)
        confirmTextView?.isEnabled = true
      }
    }

  }

  /**
   * A new adapter replaces the old one on each emission, so the checkmark goes back to the current
   * locale; each tap passes the language code and whether this is profile style.
   */
  private fun onStudyLocalesChanged(locales: List<String>) {
    val languagesRecyclerView: androidx.recyclerview.widget.RecyclerView = requireView().findViewById(R.id.languagesRecyclerView)
    languagesRecyclerView.adapter = LanguageAdapter(locales, viewModel.currentLocale) {
      viewModel.localeSelected(it, style == LanguageSelectionActivity.PROFILE_STYLE)
    }
  }

  /**
   * Needs the inflated view, so it must run after onCreateView. The title, list layout, confirm
   * handler and grey text are set for every style, and then the style branch configures the
   * button.
   */
  private fun setStyle(style: Int?) {

    val activity = this.activity as StyledAppCompatActivity
    val actionBar = activity.supportActionBar

    actionBar?.title = getString(R.string.choose_language)
    val languagesRecyclerView: androidx.recyclerview.widget.RecyclerView = requireView().findViewById(R.id.languagesRecyclerView)
    languagesRecyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)

    val confirmTextView: TextView = requireView().findViewById(R.id.confirmAction)

    // The preferred locale is confirmed before selectedLocale is read into the result intent.
    confirmTextView.setOnClickListener {
      val returnIntent = Intent()
      viewModel.confirmPreferredLocale()
      returnIntent.putExtra(LOCALE_EXTRA, viewModel.selectedLocale)
      activity.setResult(Activity.RESULT_OK, returnIntent)
      activity.finish()
    }

    // The text stays grey until a locale is selected, when onSelectedLocaleChanged turns it white.
    updateConfirmActionColor(R.color.disabled_grey)

    when (style) {
      // Profile style turns up navigation on and enables the button but hides it until a selection
      // shows it; the label is the done string in the current locale.
      LanguageSelectionActivity.PROFILE_STYLE -> {

        actionBar?.setDisplayHomeAsUpEnabled(true)
        val confirmTextView: TextView? = requireView().findViewById(R.id.confirmAction)
        confirmTextView?.isEnabled = true
        val confirmTextViewProfile: TextView? = requireView().findViewById(R.id.confirmAction)
        confirmTextViewProfile?.text = context?.getLocalizedString(viewModel.currentLocale, R.string.fragment_language_selection_style_done)
        val confirmTextViewProfileVisibility: TextView = requireView().findViewById(R.id.confirmAction)
        confirmTextViewProfileVisibility.visibility = View.GONE
      }

      // First-run style turns up navigation off and shows the button disabled until a selection
      // enables it; the label is the next string in the current locale.
      LanguageSelectionActivity.FIRST_RUN_STYLE -> {
        actionBar?.setDisplayHomeAsUpEnabled(false)
        val confirmTextView: TextView? = requireView().findViewById(R.id.confirmAction)
        confirmTextView?.isEnabled = false
        val confirmTextViewFirstRun: TextView? = requireView().findViewById(R.id.confirmAction)

        confirmTextViewFirstRun?.text = context?.getLocalizedString(viewModel.currentLocale, R.string.fragment_language_selection_style_next)
        val confirmTextViewFirstRunVisibility: TextView? = requireView().findViewById(R.id.confirmAction)
        confirmTextViewFirstRunVisibility?.visibility = View.VISIBLE
      }
    }
  }

  /**
   * Does nothing when the fragment has no context.
   */
  private fun updateConfirmActionColor(color: Int) {
    context?.let {
      requireView().findViewById<TextView>(R.id.confirmAction).setTextColor(ContextCompat.getColor(it, color))
    }
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // The style comes from the host activity's intent, not from fragment arguments; a missing key
    // inside the bundle also yields FIRST_RUN_STYLE.
    val extraArguments = activity?.intent?.extras?.getBundle("extra_arguments")
    extraArguments?.let { style = it.getInt(LanguageSelectionActivity.SELECTION_STYLE, LanguageSelectionActivity.FIRST_RUN_STYLE) }
    MDLog.d("***", "style: $style")
    setStyle(style)
    viewModel.fetchSupportedLocales()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_language_selection, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    addObservers()
  }

}
