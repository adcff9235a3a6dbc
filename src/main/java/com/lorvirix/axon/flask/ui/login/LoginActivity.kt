package com.lorvirix.axon.flask.ui.login

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.extensions.willRedirectToLaunchActivity
import com.lorvirix.axon.flask.ui.main.MainActivity

/**
 * Hosts the login flow. Back presses are offered to the current content fragment first.
 */
class LoginActivity : StyledAppCompatActivity() {
    override fun onBackPressed() {
        val fragment: Fragment? = supportFragmentManager.findFragmentById(R.id.content)
        // A fragment that does not implement the listener, or whose onBackPressed returns false,
        // leaves the press to the default activity handling.
        if (fragment !is MainActivity.OnBackPressedListener || !fragment.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Delegate to the launch activity
        if (willRedirectToLaunchActivity(savedInstanceState)) return

        // Reached only when no redirect to the launch activity is needed.
        setContentView(R.layout.activity_login)
    }

}
