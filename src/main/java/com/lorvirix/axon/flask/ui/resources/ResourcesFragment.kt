/*
 * Shows the current study's resources in a swipe-to-refresh list. onViewCreated styles the header
 * with the study's name and primary color, wires item taps, and subscribes to the view model's
 * three streams. The success stream swaps in a new adapter, the failure stream shows a toast, and
 * a logout event navigates to login. A pull calls onRefresh, which asks the view model to fetch
 * again, and either download outcome clears the spinner. Tapping an item opens it in a viewer
 * activity, with the Resource passed as a Serializable argument.
 */
package com.lorvirix.axon.flask.ui.resources

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.helpers.ItemClickHelper
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.ui.FragmentViewerActivity
import com.lorvirix.axon.flask.ui.resources.resource.ResourceViewerFragment
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.navigateToLogin
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.fragment_resources.*

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ResourcesFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * The view model's init already posts the cached resources, or an empty list, so the success
     * stream holds a value before any pull happens.
     */
    private val viewModel: ResourcesViewModel by viewModel()
    private val preferences: PatientAppPreferences by inject()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_resources, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadStudyLogo()
        // studyConfiguration throws when the repository has none, so this screen needs a loaded
        // configuration before its view is created.
        swipeLayout.setColorSchemeColors(viewModel.studyConfiguration.colorPrimary)
        swipeLayout.setOnRefreshListener(this)
        studyTitle.text = preferences.currentStudyName
        studyTitle.setTextColor(viewModel.studyConfiguration.colorPrimary)

        val layoutManager = LinearLayoutManager(activity)

        with(recyclerView) {
            this.layoutManager = layoutManager
        }

        // The adapter is cast only when a tap happens because it is set later, in
        // onResourcesDownloaded. The position indexes the list that adapter was built with.
        ItemClickHelper
            .addTo(recyclerView)
            .setOnItemClickListener { recyclerView, position, _ ->
                val resourcesAdapter = recyclerView.adapter as ResourcesAdapter
                openResource(resourcesAdapter.getItem(position))
            }

        ItemClickHelper
            .addTo(recyclerView)
            .setOnItemLongClickListener { _, _, _ -> false }

        // A failure ends the pull and shows the message, but leaves whatever list is already on
        // screen unchanged.
        observe(viewModel.resourcesDownloadFailure) {
            swipeLayout.isRefreshing = false
            showToast(it)
        }
        observe(viewModel.resourcesDownloadSuccess) { onResourcesDownloaded(it) }
        observe(viewModel.userLoggedOut) { navigateToLogin() }

        updateStringsFromLocale()
    }

    private fun loadStudyLogo() {
        val logoFile = AppUtils.getLocalStudyLogo(context)
        // Falls back to a bundled drawable when no logo file has been saved locally.
        if (logoFile.exists()) {
            Picasso.with(context).load(logoFile).into(resourcesStudyLogo)
        } else {
            Picasso.with(context).load(R.drawable.flask_loader_color_7).into(resourcesStudyLogo)
        }
    }

    private fun onResourcesDownloaded(resources: List<Resource>) {
        // An empty result only reveals the empty-state layout; any previous adapter stays attached
        // behind it.
        if (!resources.isEmpty()) {
            with (recyclerView) {
                // A fresh adapter is built for every non-empty result, and items are tinted with
                // the study's secondary color.
                adapter = ResourcesAdapter(requireContext(), resources, viewModel.studyConfiguration.colorSecondary)
            }
            emptyListLayout.visibility = View.GONE
        } else {
            emptyListLayout.visibility = View.VISIBLE
        }
        swipeLayout.isRefreshing = false
    }

    private fun openResource(resource: Resource) {
        // The resource title becomes the viewer's title, the fragment is named by class, and the
        // Resource travels under the key "resourceKey".
        FragmentViewerActivity.startActivity(requireActivity(), resource.title, ResourceViewerFragment::class.java.name, Bundle().apply {
            putSerializable("resourceKey", resource)
        })
    }

    override fun onRefresh() {
        // The spinner is set explicitly and is cleared only by the success or failure observer.
        swipeLayout.isRefreshing = true
        viewModel.fetchStudyResources()
    }

    private fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The title comes from the user's preferred locale, not the system one. The cast requires an
     * AppCompatActivity host, and a missing action bar is skipped.
     */
    private fun updateStringsFromLocale() {
        val context = requireContext()
        (activity as AppCompatActivity).supportActionBar?.also {
            it.title = getLocalizedString(context, preferences.preferredLocale, R.string.tab_item_resources_title)
        }
    }
}
