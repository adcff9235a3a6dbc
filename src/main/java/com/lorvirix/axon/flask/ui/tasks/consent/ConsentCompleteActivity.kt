/*
 * Reads the task's ObjectId from the "study_object_id" extra and wires two buttons. The view
 * button asks TasksRepository for that task's signed consent each time it is tapped. It opens the
 * PDF only when the response holds one. Done sets the result and closes the screen.
 */
package com.lorvirix.axon.flask.ui.tasks.consent

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.viewPdf
import com.lorvirix.cortex.model.primitives.ObjectId
import org.koin.android.ext.android.inject

/**
 * Shown once a consent task is signed: the user can open the signed document, and Done returns
 * RESULT_OK so the task list refreshes.
 */
class ConsentCompleteActivity : StyledAppCompatActivity() {

    private val tasksRepository: TasksRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent_complete)
        // The cast throws if the extra is missing, so whoever starts this activity must supply it.
        val taskId = intent.getSerializableExtra("study_object_id") as ObjectId
        findViewById<Button>(R.id.viewConsentButton).setOnClickListener {
            // Every tap starts a new fetch and a new observation; if no signed consent comes back,
            // nothing happens.
            observe(tasksRepository.fetchConsentDocument(taskId)) { response ->
                response.signedConsent?.let { viewPdf(it.uri.path) }
            }
        }
        findViewById<Button>(R.id.doneButton).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
