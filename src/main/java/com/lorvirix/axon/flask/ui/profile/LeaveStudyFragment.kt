/*
 * Shows the leave-study screen and styles its done button from the study configuration. Tapping
 * that button closes the hosting activity.
 */
package com.lorvirix.axon.flask.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.main.MainViewModel

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class LeaveStudyFragment : Fragment() {
    /**
     * sharedViewModel returns the activity-scoped instance, so this reads the same MainViewModel
     * as the activity's other fragments.
     */
    private val mainViewModel: MainViewModel by sharedViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_leave_study, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws if no study configuration exists, because the MainViewModel getter does.
        val studyConfiguration = mainViewModel.studyConfiguration

        // Theme the button
        requireView().findViewById<Button>(R.id.doneButton).background = studyConfiguration.lightBlueButtonDrawable
        requireView().findViewById<Button>(R.id.doneButton).setTextColor(studyConfiguration.whiteToSecondaryColorStateList)

        // Setup the click listener
        requireView().findViewById<Button>(R.id.doneButton).setOnClickListener {
            // Finishes the whole hosting activity, not just this fragment.
            requireActivity().finish()
        }
    }
}
