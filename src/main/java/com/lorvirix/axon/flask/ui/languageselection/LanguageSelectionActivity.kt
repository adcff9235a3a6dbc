/*
 * Hosts the language selection screen by inflating its layout and installing the toolbar as the
 * action bar.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity

class LanguageSelectionActivity : StyledAppCompatActivity() {

  companion object {
    /**
     * These are the int values stored under SELECTION_STYLE, which the fragment reads from an
     * extra_arguments bundle and defaults to FIRST_RUN_STYLE.
     */
    const val FIRST_RUN_STYLE = 0
    const val PROFILE_STYLE = 1
    const val SELECTION_STYLE = "extras_localization_selection_style"
  }

  /**
   * Back moves the whole task to the background instead of finishing, so no result is set from
   * here.
   */
  override fun onBackPressed() {
    moveTaskToBack(true)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_language_selection)

    val toolbar: Toolbar = findViewById(R.id.toolbar)
    setSupportActionBar(toolbar)
  }

}
