/*
 * Fills a ListView with the filenames of the consent documents from the injected StudyRepository,
 * and opens the tapped one with viewPdf. The data arrives through observe once the view exists. A
 * fault is shown as a long toast, but the list is still rebuilt, empty when the response has no
 * documents. In that case the ListView shows the signedConsentsEmpty text instead.
 */
package com.lorvirix.axon.flask.ui.profile.consent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.viewPdf
import org.koin.android.ext.android.inject

/**
 * Lists the consent documents the user signed for the study; tapping one opens it.
 */
class SignedConsentsFragment : Fragment() {

    private val studyRepository: StudyRepository by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_signed_consents, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<ListView>(R.id.signedConsentsList)
        list.emptyView = view.findViewById<TextView>(R.id.signedConsentsEmpty)
        observe(studyRepository.fetchConsentDocuments()) { response ->
            response.fault?.let { Toast.makeText(requireContext(), it.message, Toast.LENGTH_LONG).show() }
            // A null documents list is treated as empty, so the adapter and the click lookup
            // always have a list to index.
            val documents = response.documents ?: emptyList()
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, documents.map { it.filename })
            // The listener indexes the same documents list that built the adapter, so each
            // position maps to its own document; every new response replaces both together.
            list.setOnItemClickListener { _, _, position, _ -> requireContext().viewPdf(documents[position].uri.path) }
        }
    }
}
