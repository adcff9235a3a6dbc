/*
 * Reads the Resource from the fragment's arguments and picks one of three displays, tested in this
 * order: HTML content, any other content, then the web link. For HTML, the base URL is the folder
 * that AppUtils.getLocalAsset and saveAssetToDevice use. That lets relative names in the markup
 * resolve to the files saved there.
 */
package com.lorvirix.axon.flask.ui.resources.resource

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.utils.AppUtils

/**
 * Shows one resource (argument "resourceKey"): HTML content in a web view that can read the
 * downloaded assets, plain text as it is, or else its web link.
 */
class ResourceViewerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_resource_viewer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument fails here: requireArguments throws when there are none, and the cast
        // rejects a null entry.
        val resource = requireArguments().getSerializable("resourceKey") as Resource
        val webView = view.findViewById<WebView>(R.id.resourceWebView)
        val textView = view.findViewById<TextView>(R.id.resourceText)
        val content = resource.content
        when {
            content != null && resource.isHTML -> {
                // The trailing slash makes the base URL a directory, so a relative name such as
                // image.png resolves inside the assets folder rather than beside it.
                val assets = Uri.fromFile(AppUtils.getLocalAsset(requireContext(), "")).toString() + "/"
                // Needed for the page to load those local asset files.
                webView.settings.allowFileAccess = true
                webView.loadDataWithBaseURL(assets, content, "text/html", "UTF-8", null)
            }
            content != null -> {
                // Plain text is shown in the TextView, so the web view is hidden to keep it from
                // taking space.
                webView.visibility = View.GONE
                textView.text = content
            }
            else -> resource.webLink?.let { webView.loadUrl(it) }
        }
    }
}
