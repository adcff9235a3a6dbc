package com.lorvirix.axon.flask.ui.tasks.consent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.core.content.FileProvider
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.cortex.model.primitives.ObjectId
import org.koin.android.ext.android.inject
import java.io.File

/**
 * Shown once a consent task is signed: the user can open the signed document, and Done returns
 * RESULT_OK so the task list refreshes.
 */
class ConsentCompleteActivity : StyledAppCompatActivity() {

    private val tasksRepository: TasksRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_consent_complete)
        val taskId = intent.getSerializableExtra("study_object_id") as ObjectId
        findViewById<Button>(R.id.viewConsentButton).setOnClickListener {
            observe(tasksRepository.fetchConsentDocument(taskId)) { response ->
                response.signedConsent?.let {
                    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", File(it.uri.path))
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, AppConstants.PDF_MIMETYPE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            }
        }
        findViewById<Button>(R.id.doneButton).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
