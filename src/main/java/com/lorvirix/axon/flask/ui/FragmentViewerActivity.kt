package com.lorvirix.axon.flask.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R

/**
 * Activity used to show a [Fragment] with a toolbar at the top.
 */
class FragmentViewerActivity : StyledAppCompatActivity() {

    /**
     * These extra keys are shared by getIntent, which writes them, and onCreate, which reads them
     * back.
     */
    companion object {

        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_FRAGMENT_NAME = "extra_fragment_name"
        const val EXTRA_ARGUMENTS = "extra_arguments"

        /**
         * Creates an [Intent] to start a FragmentViewerActivity.
         *
         * @param context       A [Activity]
         * @param title         The title that will be used in the header of the activity.
         * @param fragmentName  The name of the fragment that the activity will be creating.
         * @param arguments     Arguments optionally required by the fragment.
         */
        fun getIntent(
            context: Activity,
            title: String,
            fragmentName: String,
            arguments: Bundle? = null
        ) =
            Intent(context, FragmentViewerActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_FRAGMENT_NAME, fragmentName)
                // The arguments extra is written only when a Bundle is given, which is why
                // onCreate checks hasExtra before reading it.
                arguments?.let { putExtra(EXTRA_ARGUMENTS, it) }
            }

        /**
         * Starts the activity.
         *
         * @param context       A [Activity]
         * @param title         The title that will be used in the header of the activity.
         * @param fragmentName  The name of the fragment that the activity will be creating.
         * @param arguments     Arguments optionally required by the fragment.
         */
        fun startActivity(
            context: Activity,
            title: String,
            fragmentName: String,
            arguments: Bundle? = null
        ) {

            context.startActivity(getIntent(context, title, fragmentName, arguments))
        }

        /**
         * Starts the activity.
         *
         * @param context       A [Activity]
         * @param title         The title that will be used in the header of the activity.
         * @param fragmentName  The name of the fragment that the activity will be creating.
         * @param arguments     Arguments optionally required by the fragment.
         * @param requestCode   The requestCode to be used in the [Activity.startActivityForResult]
         */
        fun startActivityForResult(
            context: Activity,
            title: String,
            fragmentName: String,
            arguments: Bundle? = null,
            requestCode: Int
        ) {
            // requestCode follows the defaulted arguments, so callers that leave out arguments
            // must pass requestCode by name.
            context.startActivityForResult(
                getIntent(context, title, fragmentName, arguments),
                requestCode
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_viewer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // If the title extra is missing, the title is set to null.
        title = intent.extras?.getString(EXTRA_TITLE)
        val fragmentClassName = intent.extras?.getString(EXTRA_FRAGMENT_NAME)
        val arguments = if (intent.hasExtra(EXTRA_ARGUMENTS)) intent.extras?.getBundle(EXTRA_ARGUMENTS) else null
        if (savedInstanceState != null) return
        // fragmentName must be the fully qualified class name of a Fragment with a public
        // no-argument constructor, because Fragment.instantiate loads it by reflection.
        val fragment = Fragment.instantiate(this, fragmentClassName!!, arguments)
        supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // The toolbar Up arrow closes this screen instead of navigating to a parent activity.
        android.R.id.home -> {
            finish()
            true
        }
        else -> false
    }
}
