package com.lorvirix.axon.flask.ui.welcome

import android.os.Bundle
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity

/**
 * Hosts [WelcomeFragment]; its result tells the set-up flow what the user chose.
 */
class WelcomeActivity : StyledAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
    }
}
