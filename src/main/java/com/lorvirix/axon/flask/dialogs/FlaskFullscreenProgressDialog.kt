/*
 * Shows a full-screen, title-less dialog with a detail text and a two-color gradient view;
 * createDetailOnly fills the layout and shows it in one call.
 */
package com.lorvirix.axon.flask.dialogs

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.views.GradientFaderView

/**
 * A full-screen progress view over the study gradient, with a line of detail text.
 */
class FlaskFullscreenProgressDialog(context: Context) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    fun createDetailOnly(detail: String, cancelable: Boolean, gradientStart: Int, gradientEnd: Int) {
        setContentView(R.layout.dialog_fullscreen_progress)
        // With cancelable false, back presses and outside touches do not dismiss it, so whoever
        // shows it must also dismiss it.
        setCancelable(cancelable)
        findViewById<TextView>(R.id.progressDetail).text = detail
        findViewById<GradientFaderView>(R.id.progressFader).setColors(gradientStart, gradientEnd)
        show()
    }
}
